/*
 * Draws the chord palette. It shows the chord being typed, the key's common chords, and a row
 * built from every Sävelnimi using the chosen accidental and suffix. Any chord tap goes through
 * sijoitaKirjoitettu, the same placement used for a typed chord. The accidental and suffix live in
 * remembered state that starts from Asetukset. Each change is written back to Asetukset, so the
 * choice survives leaving the screen. A delete button appears only when the selected position
 * holds a chord, and it edits the piece through editori.muuta.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.piirto.color
import com.jalvatro.figurenoter.sovellus.piirto.tekstiColor
import com.jalvatro.figurenoter.sovellus.sävelkirjaimet
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.näyttönimi
import com.jalvatro.figurenoter.ydin.poistaSointu
import com.jalvatro.figurenoter.ydin.sointu
import com.jalvatro.figurenoter.ydin.tavallisetSoinnut

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.delete_chord
import lanrotix.sovellus.generated.resources.flat
import lanrotix.sovellus.generated.resources.sharp

import org.jetbrains.compose.resources.stringResource

/** Paletin liitteet; tyhjä on duuri. */
private val paletinLiitteet = listOf("", "m", "7", "m7")

/**
 * Sointupaletti: kesken oleva sointukirjoitus, sävellajin tavalliset soinnut ja pohjasävelet
 * valitulla etumerkillä ja liitteellä. Napautettu sointu sijoitetaan kuten kirjoitettu sointu;
 * etumerkki ja liite muistetaan asetuksissa.
 */
@Composable
fun Sointupaletti(editori: Editori) {
    val tila = editori.tila
    val kappale = editori.kappale
    val kirjaimet = sävelkirjaimet()
    // Restored by enum name. Any stored name that matches no entry gives null, meaning no
    // accidental.
    var etumerkki by remember { mutableStateOf(Etumerkki.entries.firstOrNull { it.name == Asetukset.paletinEtumerkki }) }
    // remember reads Asetukset only when the palette enters composition. After that, each tap
    // updates both the state and Asetukset.
    var liite by remember { mutableStateOf(Asetukset.paletinLiite) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The typed text is shown only while something is being typed. An error flag appends " ?"
        // and switches to the error colour.
        if (!tila.sointukirjoitus.onTyhjä) {
            Text(tila.sointukirjoitus.teksti + if (tila.sointukirjoitus.virhe) " ?" else "",
                color = if (tila.sointukirjoitus.virhe) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium)
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // distinct removes repeated chords from the key's list, so each one gets a single
            // button.
            kappale.sävellaji.tavallisetSoinnut.distinct().forEach { Sointupainike(editori, it, it.näyttönimi(kirjaimet)) }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every root gets the same accidental and suffix. For example, ylennys with "m7" turns
            // the whole row into sharp minor-seventh chords.
            Sävelnimi.entries.forEach { p -> Sointu(p, etumerkki, liite).let { Sointupainike(editori, it, it.näyttönimi(kirjaimet)) } }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            // Only two accidental buttons exist; having neither selected means natural roots.
            listOf(Etumerkki.ylennys to "♯", Etumerkki.alennus to "♭").forEach { (e, merkki) ->
                Paneelipainike(merkki, stringResource(if (e == Etumerkki.ylennys) Res.string.sharp else Res.string.flat), etumerkki == e, 40.dp) {
                    // Tapping the selected accidental clears it to null, while tapping the other
                    // one switches to it; ylennys then ylennys gives null.
                    etumerkki = if (etumerkki == e) null else e
                    // null is saved as an empty string, which the lookup at startup turns back
                    // into null.
                    Asetukset.paletinEtumerkki = etumerkki?.name ?: ""
                }
            }
            // One button per suffix; the empty suffix, which is major, is labelled "—". The choice
            // is remembered for the next time.
            paletinLiitteet.forEach { l ->
                Paneelipainike(l.ifEmpty { "—" }, l, liite == l, 40.dp) { liite = l; Asetukset.paletinLiite = l }
            }
            // Valitun paikan sointu poistetaan; ilman sointua painike puuttuu.
            tila.valinta?.takeIf { it.tahti in kappale.tahdit.indices && kappale.sointu(it.tahti, it.isku) != null }?.let { v ->
                Paneelipainike("⌫", stringResource(Res.string.delete_chord), false, 40.dp) {
                    // v is captured when the button is composed. The removal therefore targets the
                    // bar and beat that were selected at that moment.
                    editori.muuta { it.poistaSointu(v.tahti, v.isku) }
                }
            }
        }
    }
}

/** Sointupainike pohjasävelen värillä. */
@Composable
private fun Sointupainike(editori: Editori, sointu: Sointu, nimi: String) {
    // The background comes before padding, so the root's colour fills the padded area. clickable
    // also comes before padding, so the whole coloured area responds to taps. The test tag is
    // built from the display name.
    Text(
        nimi,
        Modifier.background(sointu.pohjasävel.color, RoundedCornerShape(6.dp))
            .clickable { sijoitaKirjoitettu(editori, sointu) }
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("paletti.$nimi"),
        color = sointu.pohjasävel.tekstiColor,
        style = MaterialTheme.typography.titleMedium,
    )
}
