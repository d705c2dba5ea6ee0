/*
 * Draws the playback control bar. It keeps no playback state of its own: every value is read from
 * näyttö and harjoittelu, and every control reports its change through a callback. The caller must
 * feed the new values back in before the bar can change. The first row is always shown. A second
 * row appears only when accompaniment is on or practice is on. Sound toggles go through the local
 * vaihda, practice changes go through copies of Harjoitteluasetukset, and the nimi extensions map
 * accompaniment enums to their string resources.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.soitin.esitys.Odotettava
import com.jalvatro.figurenoter.soitin.esitys.Toistoäänet
import com.jalvatro.figurenoter.soitin.esitys.Vaatimustaso
import com.jalvatro.figurenoter.ydin.Säestysrytmi
import com.jalvatro.figurenoter.ydin.Säestysvaihe
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.accompaniment
import lanrotix.sovellus.generated.resources.accompaniment_rhythm_bar_start
import lanrotix.sovellus.generated.resources.accompaniment_rhythm_beats
import lanrotix.sovellus.generated.resources.accompaniment_rhythm_comp
import lanrotix.sovellus.generated.resources.accompaniment_rhythm_hold
import lanrotix.sovellus.generated.resources.accompaniment_rhythm_two_hands
import lanrotix.sovellus.generated.resources.accompaniment_stage_root
import lanrotix.sovellus.generated.resources.accompaniment_stage_third
import lanrotix.sovellus.generated.resources.accompaniment_stage_triad
import lanrotix.sovellus.generated.resources.chord_mode
import lanrotix.sovellus.generated.resources.count_in
import lanrotix.sovellus.generated.resources.keyboard
import lanrotix.sovellus.generated.resources.melody
import lanrotix.sovellus.generated.resources.metronome
import lanrotix.sovellus.generated.resources.play_or_pause
import lanrotix.sovellus.generated.resources.practice
import lanrotix.sovellus.generated.resources.practice_strict
import lanrotix.sovellus.generated.resources.tempo
import lanrotix.sovellus.generated.resources.tempo_up_or_down
import lanrotix.sovellus.generated.resources.tracks
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Esityksen ohjainpalkki: sulkeminen, alkuun, soitto ja tauko, tempo, äänet, esisyöttö,
 * säestys, sointutila, harjoittelu ja seurattava raita.
 *
 * @param sointutila null, kun kappaleessa ei ole sointuvaihtoja eikä sointutilaa tarjota.
 * @param raidat raitojen nimet; tyhjä, kun raitaa ei voi valita.
 */
@Composable
fun Esitysohjaimet(
    näyttö: Esitysnäyttö,
    harjoittelu: Harjoitteluasetukset,
    asetaHarjoittelu: (Harjoitteluasetukset) -> Unit,
    vaihtoehdot: List<Odotettava>,
    sointutila: Boolean?,
    asetaSointutila: (Boolean) -> Unit,
    soitaTaiTauko: () -> Unit,
    alkuun: () -> Unit,
    asetaTempo: (Double) -> Unit,
    asetaÄänet: (Toistoäänet) -> Unit,
    asetaEsisyöttö: (Boolean) -> Unit,
    asetaSäestysvaihe: (Säestysvaihe) -> Unit,
    asetaSäestysrytmi: (Säestysrytmi) -> Unit,
    sulje: () -> Unit,
    raidat: List<String>,
    seuraaRaitaa: (Int) -> Unit,
) {
    // Vaihtaa yhden äänen päälle tai pois muiden pysyessä ennallaan.
    fun vaihda(ääni: Toistoäänet) =
        asetaÄänet(if (ääni in näyttö.äänet) näyttö.äänet - ääni else näyttö.äänet + ääni)

    // The 0.95 alpha lets the content behind the bar show through slightly.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        // The rows are stacked vertically, and each scrolls sideways on its own.
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Horizontal scrolling keeps every control reachable when the bar is wider than the
            // screen.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing only calls sulje; the caller decides what closing means for playback.
                IconButton(onClick = sulje, modifier = Modifier.testTag("esitys.sulje"),
                    content = ComposableSingletonsEsitysohjaimetKt.closeIcon)
                // Rewinding is delegated to alkuun.
                IconButton(onClick = alkuun, modifier = Modifier.testTag("esitys.alkuun"),
                    content = ComposableSingletonsEsitysohjaimetKt.backToStartIcon)
                // The icon shows Pause whenever näyttö.soi is true, which covers count-in as well
                // as playing. One callback handles both play and pause.
                FilledIconButton(onClick = soitaTaiTauko, modifier = Modifier.testTag("esitys.soita")) {
                    Icon(
                        if (näyttö.soi) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        stringResource(Res.string.play_or_pause),
                    )
                }
                // Tempo muuttuu viiden iskun askelin kuten nuolinäppäimillä.
                val tempoKuvaus = stringResource(Res.string.tempo_up_or_down)
                // Sends the current tempo minus 5, so 120 becomes 115. Any lower limit is left to
                // asetaTempo.
                IconButton(onClick = { asetaTempo(näyttö.tempo - 5) }) { Icon(Icons.Filled.Remove, tempoKuvaus) }
                // toInt truncates, so a tempo of 117.9 is shown as 117.
                Text(
                    "${stringResource(Res.string.tempo)} ${näyttö.tempo.toInt()}",
                    Modifier.testTag("esitys.tempo"),
                )
                // Sends the current tempo plus 5; any upper limit is likewise left to asetaTempo.
                IconButton(onClick = { asetaTempo(näyttö.tempo + 5) }) { Icon(Icons.Filled.Add, tempoKuvaus) }
                // Each sound chip goes through vaihda, which removes the sound if present and adds
                // it otherwise. With melodia and naksut on, tapping melodia leaves only naksut.
                Valinta(Res.string.melody, Toistoäänet.melodia in näyttö.äänet, "esitys.melodia") {
                    vaihda(Toistoäänet.melodia)
                }
                // Turning accompaniment on also reveals the accompaniment menus in the second row.
                Valinta(Res.string.accompaniment, Toistoäänet.säestys in näyttö.äänet, "esitys.saestys") {
                    vaihda(Toistoäänet.säestys)
                }
                // The metronome clicks are toggled like the other sounds.
                Valinta(Res.string.metronome, Toistoäänet.naksut in näyttö.äänet, "esitys.naksut") {
                    vaihda(Toistoäänet.naksut)
                }
                // Count-in is a separate flag, sent as the negation of its current value.
                Valinta(Res.string.count_in, näyttö.esisyöttö, "esitys.esisyotto") {
                    asetaEsisyöttö(!näyttö.esisyöttö)
                }
                // Hidden entirely when sointutila is null; otherwise the chip sends the opposite
                // of the current value.
                if (sointutila != null) {
                    Valinta(Res.string.chord_mode, sointutila, "esitys.sointutila") { asetaSointutila(!sointutila) }
                }
                // copy keeps the expected input, difficulty and keyboard setting while practice is
                // switched on or off.
                Valinta(Res.string.practice, harjoittelu.päällä, "esitys.harjoittelu") {
                    asetaHarjoittelu(harjoittelu.copy(päällä = !harjoittelu.päällä))
                }
                // getOrElse falls back to the first name when näyttö.raita is out of range. With
                // two tracks and raita 3, the button shows track 0. seuraaRaitaa receives the
                // index picked in the menu.
                if (raidat.isNotEmpty()) {
                    Valikko(
                        stringResource(Res.string.tracks), raidat.getOrElse(näyttö.raita) { raidat.first() },
                        raidat, "esitys.raita", seuraaRaitaa,
                    )
                }
            }
            // Säestyksen ja harjoittelun lisävalinnat näytetään vain, kun ne ovat käytössä.
            if (Toistoäänet.säestys in näyttö.äänet || harjoittelu.päällä) {
                // The same scrolling row layout as the first row.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The accompaniment menus appear only while accompaniment is among the active
                    // sounds.
                    if (Toistoäänet.säestys in näyttö.äänet) {
                        // Names are listed in entry order, so a list index equals the ordinal. The
                        // current label is looked up by ordinal, and the picked index maps back
                        // through entries.
                        val vaiheet = Säestysvaihe.entries.map { stringResource(it.nimi) }
                        // The stage menu carries the accompaniment title; choosing an item sends
                        // the matching Säestysvaihe.
                        Valikko(
                            stringResource(Res.string.accompaniment), vaiheet[näyttö.säestysvaihe.ordinal],
                            vaiheet, "esitys.saestysvaihe",
                        ) { asetaSäestysvaihe(Säestysvaihe.entries[it]) }
                        // Built the same way as the stage list, so the index and the ordinal stay
                        // in step.
                        val rytmit = Säestysrytmi.entries.map { stringResource(it.nimi) }
                        // A null title makes the button show only the chosen rhythm.
                        Valikko(
                            null, rytmit[näyttö.säestysrytmi.ordinal], rytmit, "esitys.saestysrytmi",
                        ) { asetaSäestysrytmi(Säestysrytmi.entries[it]) }
                    }
                    // The practice options appear only while practice is on.
                    if (harjoittelu.päällä) {
                        // One chip per offered Odotettava. Tapping the selected chip sets the same
                        // value again, so it does not deselect.
                        for (odotettava in vaihtoehdot) {
                            // The test tag uses the enum name, so each chip's tag is distinct.
                            Valinta(odotettava.nimi, harjoittelu.odotettava == odotettava, "esitys.odotettava.${odotettava.name}") {
                                asetaHarjoittelu(harjoittelu.copy(odotettava = odotettava))
                            }
                        }
                        // Selected only at tarkka. A tap sets helppo from tarkka and tarkka from
                        // any other level.
                        Valinta(
                            Res.string.practice_strict, harjoittelu.taso == Vaatimustaso.tarkka, "esitys.taso",
                        ) {
                            // copy changes only the level and keeps the rest of the practice
                            // settings.
                            asetaHarjoittelu(harjoittelu.copy(
                                taso = if (harjoittelu.taso == Vaatimustaso.tarkka) Vaatimustaso.helppo else Vaatimustaso.tarkka,
                            ))
                        }
                        // Toggles the keyboard option while keeping the other practice settings.
                        Valinta(Res.string.keyboard, harjoittelu.koskettimisto, "esitys.koskettimisto") {
                            asetaHarjoittelu(harjoittelu.copy(koskettimisto = !harjoittelu.koskettimisto))
                        }
                    }
                }
            }
        }
    }
}

/** Päälle ja pois kytkettävä valinta. */
@Composable
private fun Valinta(nimi: StringResource, valittu: Boolean, tunniste: String, vaihda: () -> Unit) {
    // A FilterChip shows its on or off state through selected. The label resource is resolved
    // during composition, and the tag lets tests find the chip.
    FilterChip(
        selected = valittu,
        onClick = vaihda,
        label = { Text(stringResource(nimi)) },
        modifier = Modifier.testTag(tunniste),
    )
}

/** Pudotusvalikko, jonka painike näyttää valitun vaihtoehdon. */
@Composable
private fun Valikko(otsikko: String?, valittu: String, vaihtoehdot: List<String>, tunniste: String, valitse: (Int) -> Unit) {
    // Each Valikko remembers its own open flag.
    var auki by remember { mutableStateOf(false) }
    // The Box anchors the dropdown to the button.
    Box {
        // The button text is the chosen option, prefixed with the title when one is given, as in
        // "Title: option".
        TextButton(onClick = { auki = true }, modifier = Modifier.testTag(tunniste)) {
            Text(if (otsikko == null) valittu else "$otsikko: $valittu")
            // No content description; the text beside the arrow already names the menu.
            Icon(Icons.Filled.ArrowDropDown, null)
        }
        // Dismissing the menu by tapping outside closes it without calling valitse.
        DropdownMenu(auki, onDismissRequest = { auki = false }) {
            // The menu closes before valitse runs, and valitse receives the option's index, not
            // its text.
            vaihtoehdot.forEachIndexed { i, vaihtoehto ->
                DropdownMenuItem(text = { Text(vaihtoehto) }, onClick = { auki = false; valitse(i) })
            }
        }
    }
}

/**
 * The when is exhaustive, so a new stage constant will not compile until it is given a label
 * resource.
 */
private val Säestysvaihe.nimi: StringResource get() = when (this) {
    Säestysvaihe.pohjasävel -> Res.string.accompaniment_stage_root
    Säestysvaihe.terssi -> Res.string.accompaniment_stage_third
    Säestysvaihe.kolmisointu -> Res.string.accompaniment_stage_triad
}

/**
 * Likewise exhaustive over every rhythm, so a new rhythm needs a label here.
 */
private val Säestysrytmi.nimi: StringResource get() = when (this) {
    Säestysrytmi.pito -> Res.string.accompaniment_rhythm_hold
    Säestysrytmi.tahdinAlku -> Res.string.accompaniment_rhythm_bar_start
    Säestysrytmi.iskut -> Res.string.accompaniment_rhythm_beats
    Säestysrytmi.kaksiKättä -> Res.string.accompaniment_rhythm_two_hands
    Säestysrytmi.komppi -> Res.string.accompaniment_rhythm_comp
}
