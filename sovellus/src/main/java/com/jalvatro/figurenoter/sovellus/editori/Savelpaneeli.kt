/*
 * Draws the note-entry panel from the editor's current input settings. It also turns each tap into
 * an Editorikomento that goes through suoritaKomento, so the panel and the keyboard share one
 * command path. The panel keeps no state of its own. Every highlight (accidental, duration, dot)
 * is recomputed from editori.tila.asetukset on each composition. Note buttons draw the shape of
 * the current octave in each note's colour. Paneelipainike is internal and is also used by the
 * chord palette.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.sovellus.piirto.color
import com.jalvatro.figurenoter.sovellus.piirto.muotopolku
import com.jalvatro.figurenoter.sovellus.piirto.piirräMuoto
import com.jalvatro.figurenoter.sovellus.sävelkirjaimet
import com.jalvatro.figurenoter.ydin.Editorikomento
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.muoto

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.delete_previous
import lanrotix.sovellus.generated.resources.dotted_duration
import lanrotix.sovellus.generated.resources.duration_keys
import lanrotix.sovellus.generated.resources.flat
import lanrotix.sovellus.generated.resources.octave_up_or_down
import lanrotix.sovellus.generated.resources.rest
import lanrotix.sovellus.generated.resources.sharp

import org.jetbrains.compose.resources.stringResource

/**
 * Sävelpaneeli: kestohuomautus, etumerkit, sävelet kuviomerkkeinä nykyisen oktaavin muodossa sekä
 * kesto, piste, tauko, oktaavi ja poisto. Painikkeet antavat samat komennot kuin näppäimistö;
 * [kapea] pienentää painikkeita.
 */
@Composable
fun Sävelpaneeli(editori: Editori, kapea: Boolean) {
    // Every selected flag below compares against this one read of the settings.
    val a = editori.tila.asetukset
    // The same size is used for every button and note box, so the three rows line up; 40dp in the
    // narrow layout, 48dp otherwise.
    val koko = if (kapea) 40.dp else 48.dp
    // Every button calls this helper, which sends the command to suoritaKomento together with this
    // editor.
    fun komento(k: Editorikomento) = suoritaKomento(editori, k)
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Kestohuomautus(editori.kappale, editori.tila)
        // Kolme osaa PerusriviMittauksen järjestyksessä: etumerkit, sävelet ja asetukset.
        Layout(content = {
            Row {
                // Highlighted when the current accidental is ylennys. Whether a second press
                // clears it is decided by suoritaKomento, not here.
                Paneelipainike("♯", stringResource(Res.string.sharp), a.etumerkki == Etumerkki.ylennys, koko) { komento(Editorikomento.etumerkki(Etumerkki.ylennys)) }
                Paneelipainike("♭", stringResource(Res.string.flat), a.etumerkki == Etumerkki.alennus, koko) { komento(Editorikomento.etumerkki(Etumerkki.alennus)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Fetched once outside the loop and used only for the boxes' accessibility
                // descriptions, as an uppercase letter.
                val kirjaimet = sävelkirjaimet()
                // One tappable box per Sävelnimi entry, in enum order, each sending that note as a
                // sävel command.
                Sävelnimi.entries.forEach { s ->
                    Box(
                        Modifier.size(koko).clickable { komento(Editorikomento.sävel(s)) }
                            .semantics { contentDescription = kirjaimet.kirjain(s).uppercase() },
                    ) {
                        // The 6dp padding leaves a 36dp canvas inside a 48dp box. sivu takes the
                        // smaller side, so the shape fits even if the canvas is not square.
                        Canvas(Modifier.fillMaxSize().padding(6.dp)) {
                            val sivu = size.minDimension
                            // The shape comes from the current octave, so an octave change redraws
                            // every note box in the new shape. The last argument scales with sivu
                            // at 0.18.
                            piirräMuoto(a.oktaavi.muoto, muotopolku(a.oktaavi.muoto, center, sivu), s.color, sivu, sivu * 0.18f)
                        }
                    }
                }
            }
            Row {
                // This label prefixes each duration glyph in the accessibility description, giving
                // the label followed by "½" for the half note.
                val kesto = stringResource(Res.string.duration_keys)
                // Each duration is paired with the glyph that serves as both the button text and
                // the suffix of its description.
                listOf(Kesto.koko to "1", Kesto.puoli to "½", Kesto.neljäsosa to "¼", Kesto.kahdeksasosa to "⅛").forEach { (k, merkki) ->
                    Paneelipainike(merkki, "$kesto $merkki", a.kesto == k, koko) { komento(Editorikomento.kesto(k)) }
                }
                // Toggles the dot; it is highlighted while a.pisteellinen is true.
                Paneelipainike("•", stringResource(Res.string.dotted_duration), a.pisteellinen, koko) { komento(Editorikomento.vaihdaPiste) }
                // Rest, octave and delete are one-shot actions, so they are never shown as
                // selected.
                Paneelipainike("▭", stringResource(Res.string.rest), false, koko) { komento(Editorikomento.tauko) }
                val oktaavi = stringResource(Res.string.octave_up_or_down)
                // Minus and plus share one description and step the octave by -1 and +1.
                Paneelipainike("−", oktaavi, false, koko) { komento(Editorikomento.oktaavi(-1)) }
                Paneelipainike("+", oktaavi, false, koko) { komento(Editorikomento.oktaavi(1)) }
                Paneelipainike("⌫", stringResource(Res.string.delete_previous), false, koko) { komento(Editorikomento.poistaEdellinen) }
            }
        }, measurePolicy = PerusriviMittaus)
    }
}

/** Paneelin tekstipainike; valittu painike korostetaan. */
@Composable
internal fun Paneelipainike(teksti: String, kuvaus: String, valittu: Boolean, koko: Dp, toiminto: () -> Unit) {
    // Modifier order matters here. The highlight background is drawn before clickable, so the
    // click feedback shows over it. The semantics block exposes both the description and the
    // selected state to accessibility services.
    Box(
        Modifier.size(koko)
            .background(if (valittu) MaterialTheme.colorScheme.primaryContainer else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = toiminto)
            .semantics { contentDescription = kuvaus; selected = valittu },
        contentAlignment = Alignment.Center,
    ) { Text(teksti, style = MaterialTheme.typography.titleMedium) }
}
