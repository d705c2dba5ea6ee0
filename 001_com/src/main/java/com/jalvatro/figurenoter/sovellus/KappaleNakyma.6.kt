package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Tahtikomennot
import com.jalvatro.figurenoter.sovellus.editori.Tahtikomentovalikko
import com.jalvatro.figurenoter.sovellus.editori.getRivinKertausPoistuu
import com.jalvatro.figurenoter.sovellus.editori.getValittuTahti
import com.jalvatro.figurenoter.sovellus.editori.vaihdaRivinKertaus
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FileImport
import compose.icons.fontawesomeicons.solid.Keyboard
import compose.icons.fontawesomeicons.solid.MusicNote
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.nuotit
import lanrotix.sovellus.generated.resources.ohje
import lanrotix.sovellus.generated.resources.pikanappaimet
import lanrotix.sovellus.generated.resources.remove_repeat
import lanrotix.sovellus.generated.resources.repeat_line
import lanrotix.sovellus.generated.resources.tuo
import org.jetbrains.compose.resources.stringResource

@Composable
private fun repeatLineButton(editori: Editori) {
    // Enabled only while a bar is selected and row-split mode is off. The label is remove_repeat
    // when getRivinKertausPoistuu is true, otherwise repeat_line, so it follows the current repeat
    // state.
    IconButton(
        onClick = { vaihdaRivinKertaus(editori) },
        enabled = editori.getValittuTahti() != null && !editori.tila.rivijakotila,
        modifier = Modifier.testTag("editori.kertaarivi"),
        content = {
            Icon(
                imageVector = Icons.Filled.Repeat,
                contentDescription = stringResource(
                    if (editori.getRivinKertausPoistuu()) Res.string.remove_repeat else Res.string.repeat_line
                )
            )
        }
    )
}

@Composable
private fun tahditButton(tahdit: MutableState<Boolean>) {
    // Only opens the menu; closing is left to the dismiss callback in tahtikomentoMenu.
    IconButton(
        onClick = { tahdit.value = true },
        modifier = Modifier.testTag("editori.tahdit"),
        content = { Icon(FontAwesomeIcons.Solid.MusicNote, stringResource(Res.string.nuotit)) }
    )
}

/**
 * The ColumnScope receiver means this can only be called inside column content, such as a menu
 * body.
 */
@Composable
private fun ColumnScope.tahtikomentoMenu(editori: Editori, tahdit: MutableState<Boolean>) {
    // Built anew on each recomposition, so the commands always act on the editor passed in.
    val tahtikomennot = Tahtikomennot(editori)
    // Dismissing clears the same flag that tahditButton sets.
    Tahtikomentovalikko(tahtikomennot, { tahdit.value = false })
}

@Composable
private fun pikanappaimetButton(pikanappaimetAuki: MutableState<Boolean>) {
    // Only sets the flag; the code showing the shortcut view must reset it.
    IconButton(
        onClick = { pikanappaimetAuki.value = true },
        content = {
            Icon(
                FontAwesomeIcons.Solid.Keyboard,
                stringResource(Res.string.pikanappaimet)
            )
        }
    )
}

@Composable
private fun ohjeButton(ohjeAuki: MutableState<Boolean>) {
    IconButton(
        onClick = { ohjeAuki.value = true },
        modifier = Modifier.testTag("editori.ohje"),
        content = { Icon(Icons.AutoMirrored.Filled.Help, stringResource(Res.string.ohje)) }
    )
}

@Composable
private fun tuontiButton(tuontivalikko: MutableState<Boolean>) {
    IconButton(
        onClick = { tuontivalikko.value = true },
        modifier = Modifier.testTag("editori.tuo"),
        content = {
            Icon(
                FontAwesomeIcons.Solid.FileImport,
                stringResource(Res.string.tuo)
            )
        }
    )
}

// Sulkee tuontivalikon ennen valitun tuonnin käynnistämistä
private fun valitseTuonti(tuo: () -> Unit, tuontivalikko: MutableState<Boolean>) {
    // The flag is cleared before tuo runs, so the menu is already closed even if tuo throws.
    tuontivalikko.value = false
    tuo()
}
