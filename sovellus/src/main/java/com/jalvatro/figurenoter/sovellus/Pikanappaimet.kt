/*
 * Builds a keyboard-shortcut help dialog whose note-writing section is generated from the key map
 * for the given letter set and feature level, while the remaining sections are fixed rows. Every
 * row goes through Rivi, which lays out a description with key chips on the right. For generated
 * rows, kuvaus picks the description resource from the row's first command and merkki turns each
 * key into a label with its modifier prefixes. A few rows appear only when their feature is
 * visible at the current level, or when the caller asks for the user-guide row.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.ydin.Editorikomento
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Näppäin
import com.jalvatro.figurenoter.ydin.Näppäinkartta
import com.jalvatro.figurenoter.ydin.Näppäinohje
import com.jalvatro.figurenoter.ydin.Sävelkirjaimet
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.ohje

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.add_bar
import lanrotix.sovellus.generated.resources.cancel_chord
import lanrotix.sovellus.generated.resources.change_pitch
import lanrotix.sovellus.generated.resources.choose_position
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.close_presentation
import lanrotix.sovellus.generated.resources.confirm_chord
import lanrotix.sovellus.generated.resources.copy_bars
import lanrotix.sovellus.generated.resources.cut_bars
import lanrotix.sovellus.generated.resources.delete_at_cursor
import lanrotix.sovellus.generated.resources.delete_chord
import lanrotix.sovellus.generated.resources.delete_note
import lanrotix.sovellus.generated.resources.delete_previous
import lanrotix.sovellus.generated.resources.deselect
import lanrotix.sovellus.generated.resources.dotted_duration
import lanrotix.sovellus.generated.resources.duplicate_bars
import lanrotix.sovellus.generated.resources.duration_keys
import lanrotix.sovellus.generated.resources.flat
import lanrotix.sovellus.generated.resources.import_file
import lanrotix.sovellus.generated.resources.key_space
import lanrotix.sovellus.generated.resources.keyboard_shortcuts
import lanrotix.sovellus.generated.resources.line_breaks
import lanrotix.sovellus.generated.resources.line_ends_here
import lanrotix.sovellus.generated.resources.move_cursor
import lanrotix.sovellus.generated.resources.octave_up_or_down
import lanrotix.sovellus.generated.resources.paste_bars
import lanrotix.sovellus.generated.resources.paste_over
import lanrotix.sovellus.generated.resources.play_or_pause
import lanrotix.sovellus.generated.resources.play_or_stop
import lanrotix.sovellus.generated.resources.present
import lanrotix.sovellus.generated.resources.presentation
import lanrotix.sovellus.generated.resources.previous_or_next_line
import lanrotix.sovellus.generated.resources.repeat_line_or_remove
import lanrotix.sovellus.generated.resources.rest
import lanrotix.sovellus.generated.resources.select_bars
import lanrotix.sovellus.generated.resources.selected_note
import lanrotix.sovellus.generated.resources.settings
import lanrotix.sovellus.generated.resources.sharp
import lanrotix.sovellus.generated.resources.shortcuts_note
import lanrotix.sovellus.generated.resources.song
import lanrotix.sovellus.generated.resources.split_bar
import lanrotix.sovellus.generated.resources.switch_to_chords
import lanrotix.sovellus.generated.resources.switch_to_writing_notes
import lanrotix.sovellus.generated.resources.switch_track
import lanrotix.sovellus.generated.resources.tempo_up_or_down
import lanrotix.sovellus.generated.resources.to_beginning
import lanrotix.sovellus.generated.resources.transpose_semitone
import lanrotix.sovellus.generated.resources.type_chord
import lanrotix.sovellus.generated.resources.type_lyrics
import lanrotix.sovellus.generated.resources.undo_or_redo
import lanrotix.sovellus.generated.resources.user_guide
import lanrotix.sovellus.generated.resources.writing_notes
import lanrotix.sovellus.generated.resources.write_note
import lanrotix.sovellus.generated.resources.zoom_in_out_fit

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Näyttää pikanäppäinluettelon dialogina. Nuotinkirjoituksen rivit johdetaan näppäinkartasta. */
@Composable
fun Pikanappaimet(sulje: () -> Unit, kirjaimet: Sävelkirjaimet = Sävelkirjaimet.suomi, ohje: Boolean = false) {
    // Both the dismiss request and the OK button call sulje, and the dialog keeps no visibility
    // state of its own, so the caller decides when it disappears.
    AlertDialog(
        onDismissRequest = sulje,
        confirmButton = { TextButton(onClick = sulje) { Text("OK") } },
        title = { Text(stringResource(Res.string.keyboard_shortcuts)) },
        text = {
            val taso = Asetukset.ominaisuustaso
            val välilyönti = stringResource(Res.string.key_space)
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // This section follows both kirjaimet and taso, so its rows change with the letter
                // set and the feature level read from Asetukset.ominaisuustaso just above.
                Osio(stringResource(Res.string.writing_notes))
                // If kuvaus returns null for a row with no commands, the description is an empty
                // string but the keys are still listed. The row's ohjaus and optio flags go to
                // every key, so all keys in one row share the same prefix: for example, a row with
                // ohjaus set and key '-' shows "Ctrl −".
                Näppäinkartta.ohje(kirjaimet, taso).forEach { rivi ->
                    Rivi(kuvaus(rivi)?.let { stringResource(it) } ?: "", rivi.näppäimet.map { merkki(it, rivi.ohjaus, välilyönti, rivi.optio) })
                }
                // A short explanatory note follows the generated rows, in the smaller muted style
                // that sets it apart from the shortcut rows.
                Text(
                    stringResource(Res.string.shortcuts_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Osio(stringResource(Res.string.selected_note))
                // The upper end of the range comes from the letter set for Sävelnimi.h,
                // uppercased, so this label follows kirjaimet while the lower end is always "C".
                Rivi(stringResource(Res.string.change_pitch), listOf("C … " + kirjaimet.kirjain(Sävelnimi.h).uppercase()))
                Rivi(stringResource(Res.string.octave_up_or_down), listOf("↑", "↓"))
                Rivi(stringResource(Res.string.delete_note), listOf("⌫"))
                Rivi(stringResource(Res.string.deselect), listOf("Esc"))
                Osio(stringResource(Res.string.chords))
                Rivi(stringResource(Res.string.choose_position), listOf("←", "→"))
                // These chips are sample chord names shown as examples of what can be typed, not
                // single keys.
                Rivi(stringResource(Res.string.type_chord), listOf("C", "Am", "G7", "F#m"))
                // välilyönti is the localized name of the space key, read once above and reused
                // here, in the presentation section and in the "Ctrl" row below.
                Rivi(stringResource(Res.string.confirm_chord), listOf(välilyönti, "⏎"))
                Rivi(stringResource(Res.string.cancel_chord), listOf("Esc"))
                Rivi(stringResource(Res.string.type_lyrics), listOf("⏎"))
                Rivi(stringResource(Res.string.line_ends_here), listOf("Ctrl ⏎"))
                Rivi(stringResource(Res.string.delete_chord), listOf("⌫"))
                Rivi(stringResource(Res.string.switch_to_writing_notes), listOf("M"))
                Osio(stringResource(Res.string.presentation))
                Rivi(stringResource(Res.string.play_or_pause), listOf(välilyönti))
                Rivi(stringResource(Res.string.previous_or_next_line), listOf("←", "→"))
                Rivi(stringResource(Res.string.to_beginning), listOf("Ctrl ←"))
                Rivi(stringResource(Res.string.tempo_up_or_down), listOf("↑", "↓"))
                Rivi(stringResource(Res.string.close_presentation), listOf("Esc"))
                Osio(stringResource(Res.string.song))
                // The Ctrl prefix is joined to the localized space name in one chip, the same way
                // merkki prefixes "Ctrl " for generated rows.
                Rivi(stringResource(Res.string.play_or_stop), listOf("Ctrl $välilyönti"))
                Rivi(stringResource(Res.string.present), listOf("Ctrl ⇧ P"))
                Rivi(stringResource(Res.string.add_bar), listOf("Ctrl T"))
                Rivi(stringResource(Res.string.transpose_semitone), listOf("Ctrl Alt ↑", "Ctrl Alt ↓"))
                Rivi(stringResource(Res.string.copy_bars), listOf("Ctrl C"))
                Rivi(stringResource(Res.string.cut_bars), listOf("Ctrl X"))
                Rivi(stringResource(Res.string.paste_bars), listOf("Ctrl V"))
                Rivi(stringResource(Res.string.paste_over), listOf("Ctrl Alt V"))
                Rivi(stringResource(Res.string.duplicate_bars), listOf("Ctrl D"))
                Rivi(stringResource(Res.string.select_bars), listOf("⇧ ←", "⇧ →"))
                // Only these three rows depend on the feature level. Each is shown when näkyvissä
                // reports its Lisäominaisuus visible at taso, so a lower level hides them, while
                // the other fixed rows always appear.
                if (näkyvissä(Lisäominaisuus.kertaukset, taso))
                    Rivi(stringResource(Res.string.repeat_line_or_remove), listOf("Ctrl ⇧ R"))
                if (näkyvissä(Lisäominaisuus.rivijako, taso))
                    Rivi(stringResource(Res.string.line_breaks), listOf("Ctrl ⇧ L"))
                if (näkyvissä(Lisäominaisuus.tiedostotuonti, taso))
                    Rivi(stringResource(Res.string.import_file), listOf("Ctrl O"))
                Rivi(stringResource(Res.string.undo_or_redo), listOf("Ctrl Z", "Ctrl ⇧ Z"))
                Rivi(stringResource(Res.string.zoom_in_out_fit), listOf("Ctrl +", "Ctrl −", "Ctrl 0"))
                Rivi(stringResource(Res.string.settings), listOf("Ctrl ,"))
                Rivi(stringResource(Res.string.keyboard_shortcuts), listOf("Ctrl /"))
                // The F1 row appears only when the caller passes ohje = true. With the default of
                // false it is left out.
                if (ohje) Rivi(stringResource(Res.string.user_guide), listOf("F1"))
            }
        },
    )
}

/**
 * Section heading: the 12 dp top padding separates it from the last row of the previous section,
 * on top of the column's 4 dp spacing.
 */
@Composable
private fun Osio(otsikko: String) {
    Text(otsikko, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp))
}

/**
 * One shortcut row: the description takes all remaining width through weight(1f), pushing the key
 * chips to the right edge. The spacer's padding keeps at least a small gap when the description is
 * long.
 */
@Composable
private fun Rivi(kuvaus: String, näppäimet: List<String>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(kuvaus, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Spacer(Modifier.padding(4.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each key becomes its own rounded chip with the surfaceVariant background, and chips
            // are spaced 4 dp apart.
            näppäimet.forEach {
                // Pitkät näppäinnimet tavallisella fontilla, lyhyet tasalevyisellä
                val family = if (it.length > 3 ) FontFamily.Default else FontFamily.Monospace
                Text(
                    it,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(5.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    fontFamily = family,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Modifier prefixes come first and always in the order Ctrl, then Alt, so with both flags a key
 * reads like "Ctrl Alt X". The key name comes from the when below. The space key uses the caller's
 * localized name, so merkki needs no string resources itself. optio defaults to false for callers
 * that have no Alt flag.
 */
fun merkki(näppäin: Näppäin, ohjaus: Boolean, välilyönti: String, optio: Boolean = false): String = buildString {
    if (ohjaus) append("Ctrl ")
    if (optio) append("Alt ")
    append(
        when (näppäin) {
            is Näppäin.merkki -> if (näppäin.merkki == '-') "−" else näppäin.merkki.uppercase()
            Näppäin.vasen -> "←"
            Näppäin.oikea -> "→"
            Näppäin.ylös -> "↑"
            Näppäin.alas -> "↓"
            Näppäin.enter -> "⏎"
            Näppäin.välilyönti -> välilyönti
            Näppäin.poisto -> "⌫"
            Näppäin.eteenpäinPoisto -> "Del"
        }
    )
}

/** Rivin kuvausteksti sen ensimmäisen komennon mukaan (null, jos rivillä ei ole komentoja). */
fun kuvaus(rivi: Näppäinohje): StringResource? = when (val k = rivi.komennot.firstOrNull()) {
    is Editorikomento.sävel -> Res.string.write_note
    is Editorikomento.kesto -> Res.string.duration_keys
    // Single-object commands are matched by equality, and parameterized commands by type with is.
    // Only the first command in the row counts, so later commands in the same row never change its
    // label.
    Editorikomento.vaihdaPiste -> Res.string.dotted_duration
    is Editorikomento.etumerkki -> if (k.etumerkki == Etumerkki.ylennys) Res.string.sharp else Res.string.flat
    // For etumerkki just above, only ylennys maps to the sharp label, and any other accidental
    // falls to the flat label.
    Editorikomento.tauko -> Res.string.rest
    is Editorikomento.oktaavi -> Res.string.octave_up_or_down
    is Editorikomento.kohdistin -> Res.string.move_cursor
    Editorikomento.poistaEdellinen -> Res.string.delete_previous
    Editorikomento.poistaKohdalta -> Res.string.delete_at_cursor
    Editorikomento.katkaiseTahti -> Res.string.split_bar
    Editorikomento.rivinvaihto -> Res.string.line_ends_here
    // The label is always the switch-to-chords text whenever vaihdaMoodi is the row's first
    // command.
    Editorikomento.vaihdaMoodi -> Res.string.switch_to_chords
    is Editorikomento.raita -> Res.string.switch_track
    // firstOrNull gives null when the row has no commands, and the dialog then shows an empty
    // description beside the keys.
    null -> null
}
