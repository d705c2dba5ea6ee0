/*
 * Starts the desktop application. It reads an optional start file from the command line, then
 * initializes language, features, sound feedback, the MIDI keyboard, OMR settings, the automatic
 * update check and licensing before opening a single window. Inside the window, the file to open
 * is kept in Compose state and handed to Sovellus.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.jalvatro.figurenoter.soitin.DesktopMidikosketin
import com.jalvatro.figurenoter.soitin.DesktopÄänilähtö
import com.jalvatro.figurenoter.soitin.Äänipalaute
import com.jalvatro.figurenoter.sovellus.paivitys.PäivitysDialogi
import com.jalvatro.figurenoter.sovellus.paivitys.Päivittäjä
import java.io.File
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.app_name
import org.jetbrains.compose.resources.stringResource

fun main(args: Array<String>) {
    // Komentorivin ensimmäinen argumentti avataan käynnistyksessä, jos se on luettava tiedosto.
    val alkutiedosto = args.firstOrNull()?.let { File(it) }?.takeIf { it.isFile }?.let {
        // A failed read gives null, so the application starts without a file instead of failing.
        runCatching { ValittuTiedosto(it.name, it.readBytes()) }.getOrNull()
    }

    Sovelluksenkieli.käynnistä()
    Ominaisuudet.alusta()
    Ääni.palaute = Äänipalaute(DesktopÄänilähtö())
    // Midi.kosketin is lateinit, so it is assigned here, before any window code reads it.
    Midi.kosketin = DesktopMidikosketin()
    // Nauhoitustesti kytketään päälle ympäristömuuttujalla vain, kun sovellus ei aja jpackage-pakettina.
    System.getenv("FIGURENOTER_NAUHOITUSTESTI")?.let { nimitoste ->
        if (nimitoste.isNotBlank() && System.getProperty("jpackage.app-version") == null) {
            // A value without '@' leaves rytmi null, and Nauhoitustesti.syötteet then uses its
            // default rhythm.
            Nauhoitustesti.päällä = true
            // Rytmi asetetaan vain, jos arvossa on '@'.
            Nauhoitustesti.rytmi = nimitoste.takeIf { '@' in it }
        }
    }
    OmrAsetukset.lataa()
    Päivittäjä.tarkistaAutomaattisesti()
    Lisenssialusta.käynnistä()

    application {
        Window(
            onCloseRequest = ::exitApplication,
            // Kielivalinnan luku sitoo otsikon valittuun kieleen.
            title = Sovelluksenkieli.valinta.let { stringResource(Res.string.app_name) },
            state = rememberWindowState(width = 1280.dp, height = 800.dp),
            onPreviewKeyEvent = Asetusnäkymä::näppäin,
        ) {
            // The state is cleared once Sovellus reports the file as opened, so later
            // recompositions do not open it again.
            var avattava by remember { mutableStateOf(alkutiedosto) }
            Kieliymparisto {
                Sovellus(avattava = avattava, avattu = { avattava = null })
                // The update dialog gets the application's exit function.
                PäivitysDialogi(this@application::exitApplication)
            }
        }
    }
}
