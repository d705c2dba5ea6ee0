/*
 * Builds the share-or-print dropdown for a piece and a separate menu section for choosing bars per
 * line. Most choices are written straight into the shared settings objects `Tulosteasetukset` and
 * `Asetukset`. The track choice is kept as local state in `Jakovalikko`. When the user picks share
 * PDF or print, `pyyntö` gathers the current settings, the lyric choice and the normalized track
 * choice into one `Tulostepyyntö`, and the printer from `rememberTulostin` receives it.
 * `tulostettavatRaidat` normalizes the track choice both for that request and for the radio
 * buttons, so the menu shows the same tracks that will be printed. The content view chosen in the
 * menu decides, through `raitaValittavissa`, whether the track section appears at all.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Raitavalinta
import com.jalvatro.figurenoter.sovellus.piirto.Tuloste
import com.jalvatro.figurenoter.sovellus.piirto.Tulostetekstit
import com.jalvatro.figurenoter.sovellus.piirto.rememberTulostetekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.ilmanSanoja
import com.jalvatro.figurenoter.ydin.raidanNimi
import com.jalvatro.figurenoter.ydin.raitoja
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.all_tracks_together
import lanrotix.sovellus.generated.resources.bars_per_line
import lanrotix.sovellus.generated.resources.bars_per_line_at_least_3
import lanrotix.sovellus.generated.resources.bars_per_line_at_least_4
import lanrotix.sovellus.generated.resources.bars_per_line_free
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.each_track_separate_part
import lanrotix.sovellus.generated.resources.equal_bars
import lanrotix.sovellus.generated.resources.ic_equal_bars
import lanrotix.sovellus.generated.resources.ic_lyrics
import lanrotix.sovellus.generated.resources.ic_menu_save
import lanrotix.sovellus.generated.resources.ic_print
import lanrotix.sovellus.generated.resources.ic_step_images
import lanrotix.sovellus.generated.resources.music_notes
import lanrotix.sovellus.generated.resources.notes_and_chords
import lanrotix.sovellus.generated.resources.print_action
import lanrotix.sovellus.generated.resources.print_contents
import lanrotix.sovellus.generated.resources.print_step_images
import lanrotix.sovellus.generated.resources.print_with_lyrics
import lanrotix.sovellus.generated.resources.share
import lanrotix.sovellus.generated.resources.share_or_print
import lanrotix.sovellus.generated.resources.share_pdf
import lanrotix.sovellus.generated.resources.tracks
import org.jetbrains.compose.resources.stringResource

/**
 * Tulostettavat raidat: jos raitaa ei voi valita, kaikki raidat; olematon yksittäinen raita
 * vaihtuu myös kaikkiin raitoihin.
 */
fun tulostettavatRaidat(kappale: Kappale, näkymä: Näkymä, valinta: Raitavalinta): Raitavalinta {
    // Whenever tracks cannot be chosen, the stored choice is ignored. This happens for a
    // single-track piece or the chords view, and the result is `kaikki`.
    if (!raitaValittavissa(kappale, näkymä)) return Raitavalinta.kaikki
    // `kaikki` and `jokainen` do not name a track index, so they pass through unchanged. Only
    // `yksi` needs the range check below.
    val yksi = valinta as? Raitavalinta.yksi ?: return valinta
    // A stored index can outlive the track count. For example, with 3 tracks `yksi(2)` is kept,
    // but `yksi(3)` falls back to `kaikki`.
    return if (yksi.raita < kappale.raitoja) valinta else Raitavalinta.kaikki
}

/** Onko raitoja Jaa-valikossa valittavissa. */
fun raitaValittavissa(kappale: Kappale, näkymä: Näkymä): Boolean =
    kappale.laji == Kappalelaji.kuvionuotti &&
        kappale.raitoja > 1 &&
        näkymä != Näkymä.soinnut

/** Tulostuksessa näkyvä sisältönäkymä — määrää myös sen, mitkä raidat jaetaan. */
private fun valittuNäkymä(kappale: Kappale): Näkymä = Tuloste.näkymä(kappale, Tulosteasetukset.sisältö)

/** Tulostepyyntö nykyisillä valinnoilla. */
private fun pyyntö(kappale: Kappale, sanasto: Tulostetekstit, raitavalinta: Raitavalinta) =
    Tulostepyyntö(
        kappale = if (Tulosteasetukset.sanat) kappale else kappale.ilmanSanoja,
        näkymä = valittuNäkymä(kappale),
        koskettimistoOpaste = Tulosteasetukset.opaste,
        sanasto = sanasto,
        raidat = tulostettavatRaidat(kappale, valittuNäkymä(kappale), raitavalinta),
        tahtejaRivilla = TahtejaRivilla.nykyinen,
        tasaisetRivit = TahtejaRivilla.tasaisetNyt,
        nuottityyli = Asetukset.nuottityyli,
    )

/**
 * Jaa-valikko: PDF-jako, tulostus, tulosteen sisältö, raitojen valinta sekä sanojen ja
 * opastekuvien vivut.
 */
@Composable
fun Jakovalikko(kappale: Kappale, tekstit: Nuottitekstit) {
    // `auki` drives the dropdown's `expanded` flag. The button sets it, and dismissing the menu or
    // running an action clears it.
    var auki by remember { mutableStateOf(false) }
    // Both the printer and the print text set are remembered, so recomposition keeps the same
    // instances.
    val tulostin = rememberTulostin(tekstit)
    val sanasto = rememberTulostetekstit()
    // Raitavalinta palaa kaikkiin raitoihin, kun raitojen määrä muuttuu.
    var raitavalinta by remember(kappale.raitoja) { mutableStateOf<Raitavalinta>(Raitavalinta.kaikki) }
    // The `Box` is the shared parent of the button and the `DropdownMenu`, so the menu is
    // positioned against the button.
    Box {
        Vihje(stringResource(Res.string.share_or_print)) {
            IconButton(
                onClick = { auki = true },
                modifier = Modifier.testTag("jaa"),
            ) {
                // The placeholder shape carries a short word under it.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon has no content description because the short text below it labels
                    // the button.
                    Asset(Res.drawable.ic_print, null)
                    Text(stringResource(Res.string.share), fontSize = 9.sp, lineHeight = 10.sp, maxLines = 1)
                }
            }
        }
        DropdownMenu(expanded = auki, onDismissRequest = { auki = false }, modifier = Modifier.kuvakaappaustunnisteet()) {
            // The menu closes before the license check runs. The request is built only inside the
            // block passed to `Lisenssit.vaadi`, so it uses the settings as they stand when that
            // block runs.
            DropdownMenuItem(
                onClick = {
                    auki = false
                    Lisenssit.vaadi(Lukittava.tulostus) {
                        tulostin.jaa(pyyntö(kappale, sanasto, raitavalinta))
                    }
                },
                text = { Text(stringResource(Res.string.share_pdf)) },
                leadingIcon = { Asset(Res.drawable.ic_menu_save, null) },
                modifier = Modifier.testTag("jaa.pdf"),
            )
            // This is the same flow as the PDF item, but the request goes to `tulosta` instead of
            // `jaa`.
            DropdownMenuItem(
                onClick = {
                    auki = false
                    Lisenssit.vaadi(Lukittava.tulostus) {
                        tulostin.tulosta(pyyntö(kappale, sanasto, raitavalinta))
                    }
                },
                text = { Text(stringResource(Res.string.print_action)) },
                leadingIcon = { Asset(Res.drawable.ic_print, null) },
                modifier = Modifier.testTag("jaa.tulosta"),
            )
            HorizontalDivider()
            // The content choice is offered only for `kuvionuotti` pieces. Other kinds show no
            // content radio group here.
            if (kappale.laji == Kappalelaji.kuvionuotti) {
                Text(
                    stringResource(Res.string.print_contents),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                // Each entry pairs a view with its label. Clicking an entry writes the shared
                // `Tulosteasetukset.sisältö`, and the radio button is checked by comparing against
                // that same value, so the choice persists beyond this menu.
                listOf(
                    Näkymä.melodia to Res.string.notes_and_chords,
                    Näkymä.nuotit to Res.string.music_notes,
                    Näkymä.soinnut to Res.string.chords,
                ).forEach { (näkymä, nimi) ->
                    DropdownMenuItem(
                        onClick = { Tulosteasetukset.sisältö = näkymä },
                        text = { Text(stringResource(nimi)) },
                        leadingIcon = {
                            RadioButton(selected = Tulosteasetukset.sisältö == näkymä, onClick = null)
                        },
                    )
                }
                HorizontalDivider()
            }
            // The check uses the view resolved by `Tuloste.näkymä`, not the raw setting, because
            // that view is what `pyyntö` prints. The track section disappears when the resolved
            // view is `soinnut`.
            if (raitaValittavissa(kappale, valittuNäkymä(kappale))) {
                // `valittu` is the normalized choice, so an out-of-range stored `yksi` shows
                // `kaikki` as checked, which matches what would be printed.
                val valittu = tulostettavatRaidat(kappale, valittuNäkymä(kappale), raitavalinta)
                Text(
                    stringResource(Res.string.tracks),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                // The options are ordered with the two whole-piece choices first and then one
                // entry per track index. For example, 3 tracks give 5 entries: `kaikki`,
                // `jokainen`, `yksi(0)`, `yksi(1)` and `yksi(2)`.
                val vaihtoehdot: List<Pair<Raitavalinta, String>> = buildList {
                    add(Raitavalinta.kaikki to stringResource(Res.string.all_tracks_together))
                    add(Raitavalinta.jokainen to stringResource(Res.string.each_track_separate_part))
                    repeat(kappale.raitoja) { i ->
                        add(Raitavalinta.yksi(i) to käännäRaidanNimi(kappale.raidanNimi(i)))
                    }
                }
                // Index 2 is always the first single-track entry because exactly two shared
                // entries come before it. The divider is inset by 48dp.
                vaihtoehdot.forEachIndexed { indeksi, (v, nimi) ->
                    // Erotin yhteisten valintojen ja yksittäisten raitojen väliin.
                    if (indeksi == 2) {
                        HorizontalDivider(modifier = Modifier.padding(start = 48.dp))
                    }
                    // Clicking stores the raw option in `raitavalinta`. Each option gets a test
                    // tag built from its variant, with the track index for single tracks.
                    DropdownMenuItem(
                        onClick = { raitavalinta = v },
                        text = { Text(nimi) },
                        leadingIcon = {
                            RadioButton(selected = valittu == v, onClick = null)
                        },
                        modifier = Modifier.testTag(
                            when (v) {
                                Raitavalinta.kaikki -> "jaa.raidat.kaikki"
                                Raitavalinta.jokainen -> "jaa.raidat.jokainen"
                                is Raitavalinta.yksi -> "jaa.raidat.${v.raita}"
                            },
                        ),
                    )
                }
                HorizontalDivider()
            }
            // When this toggle is off, `pyyntö` sends `kappale.ilmanSanoja` instead of the piece
            // itself.
            DropdownMenuItem(
                onClick = { Tulosteasetukset.sanat = !Tulosteasetukset.sanat },
                text = { Text(stringResource(Res.string.print_with_lyrics)) },
                leadingIcon = {
                    Checkbox(checked = Tulosteasetukset.sanat, onCheckedChange = null)
                },
                trailingIcon = { Asset(Res.drawable.ic_lyrics, null) },
                modifier = Modifier.testTag("jaa.sanat"),
            )
            // This toggle flips `Tulosteasetukset.opaste`, which `pyyntö` passes as
            // `koskettimistoOpaste`. Unlike the lyrics item, it has no test tag.
            DropdownMenuItem(
                onClick = { Tulosteasetukset.opaste = !Tulosteasetukset.opaste },
                text = { Text(stringResource(Res.string.print_step_images)) },
                leadingIcon = {
                    Checkbox(checked = Tulosteasetukset.opaste, onCheckedChange = null)
                },
                trailingIcon = { Asset(Res.drawable.ic_step_images, null) },
            )
        }
    }
}

/** Tahtien määrä rivillä sekä tasaisten rivien vipu valikkoon. */
@Composable
fun TahtejaRivillaValinta() {
    // The section keeps no state of its own. It only reads and writes `Asetukset`, so it has to be
    // placed inside an existing menu.
    Text(
        stringResource(Res.string.bars_per_line),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
    // One radio item is created for each value in `TahtejaRivilla.vaihtoehdot`. The values 3 and 4
    // get "at least" labels, and any other value, such as 0, falls through to the free label.
    TahtejaRivilla.vaihtoehdot.forEach { arvo ->
        val nimi = when (arvo) {
            3 -> Res.string.bars_per_line_at_least_3
            4 -> Res.string.bars_per_line_at_least_4
            else -> Res.string.bars_per_line_free
        }
        // Selecting an item writes `Asetukset.tahtejaRivilla`, and the radio state compares
        // against that same field. The test tag embeds the value, for example
        // `asettelu.tahtejaRivilla.4`.
        DropdownMenuItem(
            onClick = { Asetukset.tahtejaRivilla = arvo },
            text = { Text(stringResource(nimi)) },
            leadingIcon = {
                RadioButton(selected = Asetukset.tahtejaRivilla == arvo, onClick = null)
            },
            modifier = Modifier.testTag("asettelu.tahtejaRivilla.$arvo"),
        )
    }
    // Tasaisten rivien vipu on käytössä vain, kun tahtejaRivilla on vähintään 2.
    DropdownMenuItem(
        onClick = { Asetukset.tasaisetRivit = !Asetukset.tasaisetRivit },
        text = { Text(stringResource(Res.string.equal_bars)) },
        leadingIcon = {
            Checkbox(checked = Asetukset.tasaisetRivit, onCheckedChange = null)
        },
        trailingIcon = { Asset(Res.drawable.ic_equal_bars, null) },
        modifier = Modifier.testTag("asettelu.tasaisetRivit"),
        enabled = Asetukset.tahtejaRivilla >= 2,
    )
}
