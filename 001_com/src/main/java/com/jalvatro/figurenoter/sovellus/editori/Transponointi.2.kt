package com.jalvatro.figurenoter.sovellus.editori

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

/**
 * Shows a one-semitone transpose menu: +1 for ♯, -1 for ♭. A null transponoi disables both items
 * but keeps the button, so the menu can still open.
 */
@Composable
fun Transponointivalikko(transponoi: ((Int) -> Unit)?) {
    // The Box wraps both the button and the DropdownMenu, so the menu opens anchored at the
    // button.
    Box(Modifier, contentAlignment = Alignment.TopStart) {
        var auki by remember { mutableStateOf(false) }
        // The shortcut text is shown as a hint only; the key handling is not in this file.
        Vihje(
            stringResource(Res.string.transpose_semitone),
            pikanapit = "Ctrl Alt ↑  Ctrl Alt ↓"
        ) {
            IconButton(
                onClick = { auki = true },
                modifier = Modifier.testTag("editori.transponoi")
            ) {
                Text("♫", style = MaterialTheme.typography.headlineSmall)
            }
        }

        DropdownMenu(expanded = auki, onDismissRequest = { auki = false }) {
            // The menu closes before the callback runs. If transponoi is null the item is
            // disabled, and the click still only closes the menu.
            DropdownMenuItem(
                text = {  },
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
                text = {  },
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

@Composable
fun Transponointivirheilmoitus(sulje: () -> Unit) {
    // Tapping outside and the close button both call sulje, so the caller decides when the dialog
    // goes away.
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
