/*
 * Turns Ctrl or Meta plus Alt plus an up or down arrow into a semitone direction, applies that
 * transposition to the editor's piece, and provides the Compose menu and the error dialog used
 * around it. The key check yields 1, -1 or null. Transponoi computes the transposed piece first
 * and reports failure as false without editing. The menu passes the same 1 or -1 to a callback
 * supplied by the caller. The dialog only calls the close action it is given.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.jalvatro.figurenoter.ydin.Transponointivirhe
import com.jalvatro.figurenoter.ydin.transponoituPuolisävelaskel
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.sovellus.Vihje
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.close_dialog
import lanrotix.sovellus.generated.resources.seventh_heaven_error_message
import lanrotix.sovellus.generated.resources.seventh_heaven_error_title
import lanrotix.sovellus.generated.resources.transpose_semitone
import org.jetbrains.compose.resources.stringResource
import lanrotix.sovellus.generated.resources.transpose_down
import lanrotix.sovellus.generated.resources.transpose_up

/** Kappaleen transponointi puolisävelaskelin näppäinkomennoilla. */
internal object Transponointi {
    /**
     * These are display labels only; the check in suunta also accepts Meta in place of Ctrl.
     */
    const val ylösNäppäin = "Ctrl Alt ↑"
    const val alasNäppäin = "Ctrl Alt ↓"

    /** Transponoinnin suunta näppäintapahtumasta: 1 ylös, -1 alas, muuten null. */
    fun suunta(e: KeyEvent): Int? {
        // Only key-down events count, so the release of the same press returns null. Alt is always
        // required, and either Ctrl or Meta satisfies the other modifier.
        if (e.type != KeyEventType.KeyDown || (!e.isCtrlPressed && !e.isMetaPressed) || !e.isAltPressed) return null
        // For example, Ctrl+Alt+Up gives 1, Meta+Alt+Down gives -1, and Ctrl+Alt+Left gives null.
        return when (e.key) {
            Key.DirectionUp -> 1
            Key.DirectionDown -> -1
            else -> null
        }
    }

    /** Transponoi kappaleen puolisävelaskeleen suuntaan [suunta]; false, jos transponointi ei onnistu. */
    fun transponoi(editori: Editori, suunta: Int): Boolean {
        // The new piece is built before the editor is touched, so a Transponointivirhe returns
        // false without ever calling muuta.
        val uusi =
            try {
                editori.kappale.transponoituPuolisävelaskel(suunta)
            } catch (e: Transponointivirhe) {
                return false
            }
        // The lambda ignores the piece passed to it and substitutes the result computed above.
        editori.muuta { uusi }
        return true
    }
}

@Composable
fun Transponointivalikko(transponoi: ((Int) -> Unit)?) {
    Box(Modifier, contentAlignment = Alignment.TopStart) {
        // The open flag survives recomposition. The icon button sets it, and each item click or
        // dismissal clears it.
        var auki by remember { mutableStateOf(false) }
        Vihje(
            stringResource(Res.string.transpose_semitone),
            pikanäppäin = "Ctrl Alt ↑  Ctrl Alt ↓"
        ) {
            IconButton(
                onClick = { auki = true },
                modifier = Modifier.testTag("editori.transponoi")
            ) {
                Text("♫", style = MaterialTheme.typography.headlineSmall)
            }
        }

        DropdownMenu(expanded = auki, onDismissRequest = { auki = false }) {
            // A null callback disables both items, and the safe call also makes any click a no-op.
            // Each item closes the menu before invoking the callback with 1 for up or -1 for down,
            // which matches suunta's values.
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.transpose_up)) },
                leadingIcon = { Text("♯") },
                // Ctrl+Alt+↑
                onClick = {
                    auki = false
                    transponoi?.invoke(1)
                },
                modifier = Modifier.testTag("transponoi.ylos"),
                enabled = transponoi != null
            )
            DropdownMenuItem(
                text = { Text(stringResource(Res.string.transpose_down)) },
                leadingIcon = { Text("♭") },
                // Ctrl+Alt+↓
                onClick = {
                    auki = false
                    transponoi?.invoke(-1)
                },
                modifier = Modifier.testTag("transponoi.alas"),
                enabled = transponoi != null
            )
        }
    }
}

/**
 * Both the close button and dismissing the dialog call sulje, so the caller must clear whatever
 * state keeps this dialog shown.
 */
@Composable
fun Transponointivirheilmoitus(sulje: () -> Unit) {
    AlertDialog(
        onDismissRequest = sulje,
        confirmButton = {
            TextButton(
                onClick = sulje
            ) {
                Text(stringResource(Res.string.close_dialog))
            }
        },
        title = { Text(stringResource(Res.string.seventh_heaven_error_title)) },
        text = {Text(stringResource(Res.string.seventh_heaven_error_message))}
    )
}
