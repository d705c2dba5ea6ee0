/*
 * Builds the settings screen from Compose pieces: a scrollable, centred column holding all setting
 * sections, plus text labels for buttons and titles. Each settings group reads its current value
 * from Asetukset and passes it to Kytkin for on/off choices or to Vaihtoehdot for option lists.
 * Each call also gets a fixed string key and a lambda that writes the chosen value back to the
 * same Asetukset property. All visible texts come from localized string resources.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.piirto.Nuottityyli
import com.jalvatro.figurenoter.ydin.Näkymä
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.about
import lanrotix.sovellus.generated.resources.auto_hyphenation
import lanrotix.sovellus.generated.resources.bars_per_line
import lanrotix.sovellus.generated.resources.bars_per_line_at_least_3
import lanrotix.sovellus.generated.resources.bars_per_line_at_least_4
import lanrotix.sovellus.generated.resources.bars_per_line_free
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.done
import lanrotix.sovellus.generated.resources.even_lines
import lanrotix.sovellus.generated.resources.include_keyboard_guide
import lanrotix.sovellus.generated.resources.key_sound_feedback
import lanrotix.sovellus.generated.resources.music_notes
import lanrotix.sovellus.generated.resources.note_style
import lanrotix.sovellus.generated.resources.note_style_boxes
import lanrotix.sovellus.generated.resources.note_style_shapes
import lanrotix.sovellus.generated.resources.notes_and_chords
import lanrotix.sovellus.generated.resources.print_contents
import lanrotix.sovellus.generated.resources.print_lyrics
import lanrotix.sovellus.generated.resources.settings
import org.jetbrains.compose.resources.stringResource

@Suppress("unused", "ObjectPropertyName", "ObjectPropertyNaming")
object ComposableSingletonsAsetusnakymaKt {
    /**
     * Label for a row-scoped slot, such as a button's content, showing the localized "done" text.
     */
    internal val `lambda$-1383706274`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.done))
    }
    /**
     * Plain text label with the localized settings title.
     */
    internal val `lambda$436776044`: @Composable (() -> Unit) = {
        Text(stringResource(Res.string.settings))
    }
    /**
     * Screen body that fills the given area and applies the incoming padding before the vertical
     * scroll, so the padded edges stay fixed while the contents scroll. Centring lets the narrower
     * inner column sit in the middle on wide screens.
     */
    internal val `lambda$-694512069`: @Composable ((PaddingValues) -> Unit) =
        { reunat: PaddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues = reunat)
                    .verticalScroll(state = rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Width is capped at 640dp and otherwise fills the space, with the 16dp and 8dp
                // padding inside that cap. On a 1000dp wide window the column is 640dp and centred
                // by the outer column; on a 360dp window it takes the full 360dp. The sections
                // themselves come from Asetusosiot.
                Column(
                    modifier = Modifier
                        .widthIn(max = 640.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = { Asetusosiot() }
                )
            }
        }
    /**
     * Row-scoped label with the localized "about" text followed by an ellipsis character.
     */
    internal val `lambda$1937769238`: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(Res.string.about) + "…")
    }
}

/**
 * Switch for automatic hyphenation, bound to Asetukset.tavutus; each change assigns the new
 * Boolean straight back.
 */
@Composable
internal fun VähintäänTavuAsetus() {
        Kytkin(
            stringResource(Res.string.auto_hyphenation),
            Asetukset.tavutus,
            "asetukset.tavutus"
        ) { Asetukset.tavutus = it }
    }
/**
 * Shows the bars-per-line choice and then the even-lines switch, whose extra argument is computed
 * from the current Asetukset.tahtejaRivilla each time this function runs.
 */
@Composable
internal fun Asetteluasetukset() {
        // Each allowed bar count paired with its label; unknown counts show the "free" label
        val vaihtoehdot = TahtejaRivilla.vaihtoehdot.map { arvo ->
            arvo to stringResource(
                when (arvo) {
                    // So 3 gets the "at least 3" label and 4 the "at least 4" label. Every other
                    // value in TahtejaRivilla.vaihtoehdot falls through to the free label.
                    3 -> Res.string.bars_per_line_at_least_3
                    4 -> Res.string.bars_per_line_at_least_4
                    else -> Res.string.bars_per_line_free
                }
            )
        }
        Vaihtoehdot(
            stringResource(Res.string.bars_per_line),
            vaihtoehdot,
            Asetukset.tahtejaRivilla,
            "asetukset.tahtejaRivilla",
            { it.toString() }
        ) { Asetukset.tahtejaRivilla = it }
        // The fourth argument is true only when the bar count is 2 or more: a count of 3 gives
        // true, a count of 1 gives false.
        Kytkin(
            stringResource(Res.string.even_lines),
            Asetukset.tasaisetRivit,
            "asetukset.tasaisetRivit",
            Asetukset.tahtejaRivilla >= 2
        ) { Asetukset.tasaisetRivit = it }
    }
/**
 * Single switch for sound feedback on key presses, written back to Asetukset.äänipalaute.
 */
@Composable
internal fun SoitonAsetukset() {
        Kytkin(
            stringResource(Res.string.key_sound_feedback),
            Asetukset.äänipalaute,
            "asetukset.aanipalaute"
        ) { Asetukset.äänipalaute = it }
    }
/**
 * Chooses between the two Nuottityyli values, free shapes or boxes, each with its localized label.
 * The values become strings through their name.
 */
@Composable
internal fun NuottiTyylinValinta() {
        Vaihtoehdot(
            stringResource(Res.string.note_style),
            listOf(
                Nuottityyli.vapaa to stringResource(Res.string.note_style_shapes),
                Nuottityyli.laatikot to stringResource(Res.string.note_style_boxes)
            ),
            Asetukset.nuottityyli,
            "asetukset.nuottityyli",
            { it.name }
        ) { Asetukset.nuottityyli = it }
    }
/**
 * Print options: first what to print (notes and chords, notes only, or chords only), then switches
 * for lyrics and the keyboard guide.
 */
@Composable
internal fun Tulostusasetukset() {
        Vaihtoehdot(
            stringResource(Res.string.print_contents),
            listOf(
                Näkymä.melodia to stringResource(Res.string.notes_and_chords),
                Näkymä.nuotit to stringResource(Res.string.music_notes),
                Näkymä.soinnut to stringResource(Res.string.chords)
            ),
            Asetukset.tulosteenSisältö,
            "asetukset.tulosteenSisalto",
            { it.name }
        ) { Asetukset.tulosteenSisältö = it }
        // Both switches below write their Boolean straight back to the matching Asetukset
        // property.
        Kytkin(
            stringResource(Res.string.print_lyrics),
            Asetukset.tulosteenSanat,
            "asetukset.tulosteenSanat"
        ) { Asetukset.tulosteenSanat = it }
        Kytkin(
            stringResource(Res.string.include_keyboard_guide),
            Asetukset.tulosteenOpaste,
            "asetukset.opaste"
        ) { Asetukset.tulosteenOpaste = it }
    }
