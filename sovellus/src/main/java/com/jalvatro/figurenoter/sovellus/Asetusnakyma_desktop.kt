/*
 * Adds desktop-only sections to the settings view: store distributions get none, others get the
 * license section and then an update section. The update section pairs a switch that reads
 * Päivittäjä.automaattinen and writes through asetaAutomaattinen with a check button that appears
 * only when a check action exists.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.compose.resources.stringResource
import com.jalvatro.figurenoter.sovellus.paivitys.Päivittäjä
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.check_updates
import lanrotix.sovellus.generated.resources.update_automatic
import lanrotix.sovellus.generated.resources.updates_section

@Composable
fun AlustanAsetusosiot() {
    // Store builds return before any section is composed.
    if(Jakelu.store) {
        return
    }

    Lisenssiosio()

    Päivitysosio()
}

@Composable
private fun Päivitysosio() = Asetusryhmä(stringResource(Res.string.updates_section),
    modifier = Modifier.testTag("asetukset.paivitykset")) {
    // The switch and the button work only where the updater runs (packaged Windows builds).
    Kytkin(stringResource(Res.string.update_automatic), Päivittäjä.automaattinen, "asetukset.paivitykset.automaattinen",
        Päivittäjä.käytössä) { Päivittäjä.asetaAutomaattinen(it) }
    // A null result omits the button; otherwise the returned function runs on click.
    rememberPäivitystentarkistus()?.let { tarkista ->
        TextButton(onClick = tarkista, modifier = Modifier.testTag("asetukset.paivitykset.tarkista")) {
            Text(stringResource(Res.string.check_updates))
        }
    }
}
