/*
 * Builds the settings screen as a full-screen Compose dialog that is shown only while
 * Asetusnäkymä.auki is true. AsetusnäkymäDialogi wraps Asetusosiot in a scaffold with a close
 * button. Asetusosiot stacks the settings groups, each drawn by Asetusryhmä, and its controls read
 * and write the shared Asetukset and Uudetkappaleet state directly. Most choice rows go through
 * Vaihtoehdot, which looks up the label of the current value and passes item clicks through
 * Valinta's dropdown, closing the menu before applying the value. Test tags are built from a base
 * tag plus a per-value key, so each option can be reached on its own.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jalvatro.figurenoter.sovellus.editori.nimi
import com.jalvatro.figurenoter.ydin.Iskuruudukko
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.Sovelluskieli
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Tempo
import com.jalvatro.figurenoter.ydin.nimi
import com.jalvatro.figurenoter.ydin.näyttönimi
import com.jalvatro.figurenoter.ydin.teksti
import com.jalvatro.figurenoter.ydin.valittavat
import kotlin.math.roundToInt

import lanrotix.sovellus.generated.resources.*

import org.jetbrains.compose.resources.stringResource

/** Välittää eston tilan Asetusnäkymä-oliolle aina, kun se muuttuu. */
@Composable
fun AsetusnäkymänEsto(estetty: Boolean) {
    // Keyed on the flag, so the assignment runs again each time it changes. Leaving composition
    // lifts the block, so the shortcut works again once the view is gone.
    DisposableEffect(estetty) {
        Asetusnäkymä.estetty = estetty
        AsetusnakymaDisposable()
    }
}

/** MIDI-syötön jakopisteen valinnat: sävelnumero ja nimi. */
@Composable
fun midiJakopisteet(): List<Pair<Int, String>> = listOf(
    48 to stringResource(Res.string.split_c_small),
    55 to stringResource(Res.string.split_g_small),
    60 to stringResource(Res.string.split_c1),
    67 to "g1",
)

/**
 * Composes nothing while Asetusnäkymä.auki is false, so the dialog is opened and closed by
 * flipping that shared flag. A dismiss request from the dialog and the close button both call
 * Asetusnäkymä.sulje() through the same lambda.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AsetusnäkymäDialogi() {
    if (!Asetusnäkymä.auki) return
    val sulje = { Asetusnäkymä.sulje() }
    // With usePlatformDefaultWidth off, the dialog is not held to the platform's narrow dialog
    // width, so the scaffold below can fill the whole window.
    Dialog(onDismissRequest = sulje, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The inner padding from the scaffold is applied to the column first, so scrolled content
        // starts below the top app bar rather than under it.
        Scaffold(
            modifier = Modifier.fillMaxSize().testTag("asetukset.nakyma"),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(Res.string.settings)) },
                    actions = {
                        TextButton(
                            onClick = sulje,
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .testTag("asetukset.sulje"),
                        ) { Text(stringResource(Res.string.close)) }
                    },
                )
            },
        ) { sisäpadding ->
            Column(
                modifier = Modifier
                    .padding(sisäpadding)
                    .padding(horizontal = 16.dp)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                Asetusosiot()
                // Leaves room after the last group so it does not end flush against the bottom
                // edge while scrolling.
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Lays out every settings group in a fixed order inside the caller's scrolling column. The feature
 * level is read once into taso and used below to filter the offered time signatures and to decide
 * whether the split MIDI mode is offered. The lyrics group checks the level again on its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Asetusosiot() {
    val taso = Asetukset.ominaisuustaso
    val kielet = rememberKielivalitsin()
    Asetusryhmä(stringResource(Res.string.language),
        stringResource(Res.string.language_hint)) {
        // The when must cover every Sovelluskieli entry, so adding a language means adding a
        // branch here. Only the system option uses a translated string; the other entries show
        // fixed names.
        val nimet = Sovelluskieli.entries.map { kieli ->
            kieli to when (kieli) {
                Sovelluskieli.järjestelmä -> stringResource(Res.string.system_language)
                Sovelluskieli.suomi -> "Suomi"
                Sovelluskieli.englanti -> "English"
            }
        }
        Vaihtoehdot(
            stringResource(Res.string.language),
            nimet,
            kielet.valinta,
            "asetukset.kieli",
            avain = { it.name },
        ) { if (it != kielet.valinta) kielet.vaihda(it) }
    }
    Asetusryhmä(stringResource(Res.string.features), stringResource(Res.string.features_hint)) {
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                .testTag("asetukset.ominaisuudet"),
        ) {
            // itemShape(i, size) rounds only the outer corners of the first and last buttons. The
            // label is the basic text for perus and the "all" text for every other level.
            Ominaisuustaso.entries.forEachIndexed { i, t ->
                SegmentedButton(
                    selected = taso == t,
                    onClick = { Asetukset.ominaisuustaso = t },
                    shape = SegmentedButtonDefaults.itemShape(i, Ominaisuustaso.entries.size),
                    modifier = Modifier.testTag("asetukset.ominaisuudet.${t.name}"),
                    label = {
                        Text(
                            stringResource(
                                if (t == Ominaisuustaso.perus) Res.string.features_basic
                                else Res.string.features_all,
                            ),
                        )
                    },
                )
            }
        }
    }
    Asetusryhmä(stringResource(Res.string.sound_section)) {
        SoitonAsetukset()
    }
    Asetusryhmä(stringResource(Res.string.new_songs_section),
        stringResource(Res.string.new_songs_footer)) {
        // Each control saves a copy of this snapshot with one field replaced, so changing the
        // tempo, for example, keeps the stored time signature and key.
        val oletukset = Uudetkappaleet.nykyiset
        // The currently stored time signature is passed along with the level when building the
        // list of choices.
        val tahtilajit = Tahtilaji.valittavat(taso, oletukset.tahtilaji)
        Vaihtoehdot(
            stringResource(Res.string.time_signature),
            tahtilajit.map { it to it.nimi },
            oletukset.tahtilaji,
            "asetukset.uudet.tahtilaji",
            avain = { it.nimi },
        ) { Uudetkappaleet.tallenna(oletukset.copy(tahtilaji = it)) }
        Sävellajivalinta(
            oletukset.sävellaji, "asetukset.uudet.savellaji",
        ) { Uudetkappaleet.tallenna(oletukset.copy(sävellaji = it)) }
        Tempovalinta(
            oletukset.tempo, "asetukset.uudet.tempo",
        ) { Uudetkappaleet.tallenna(oletukset.copy(tempo = it)) }
    }
    Asetusryhmä(stringResource(Res.string.midi_keyboard)) {
        val miditila = Asetukset.miditila
        // listOfNotNull drops the split entry when takeIf gives null. Keeping it while it is
        // selected also matters for Vaihtoehdot, which shows an empty label for a value missing
        // from its list.
        val tilat = listOfNotNull(
            Midisyöttötila.sävelet to stringResource(Res.string.notes),
            Midisyöttötila.soinnut to stringResource(Res.string.chords),
            // Jaettu tila näkyy vain lisäominaisuuksissa, paitsi kun se on
            // jo valittuna.
            (Midisyöttötila.jaettu to stringResource(Res.string.midi_mode_split))
                .takeIf { näkyvissä(Lisäominaisuus.midinJakotila, taso) || miditila == Midisyöttötila.jaettu },
        )
        Vaihtoehdot(
            stringResource(Res.string.midi_input),
            tilat,
            miditila,
            "asetukset.miditila",
            avain = { it.name },
        ) { Asetukset.miditila = it }
        // The split point row appears only in split mode. Its stored value is the note number from
        // midiJakopisteet; choosing the third entry stores 60 and tags the item
        // "asetukset.jakopiste.60".
        if (miditila == Midisyöttötila.jaettu) {
            Vaihtoehdot(
                stringResource(Res.string.split_point_label),
                midiJakopisteet(),
                Asetukset.jakopiste,
                "asetukset.jakopiste",
                avain = { it.toString() },
            ) { Asetukset.jakopiste = it }
        }
    }
    Asetusryhmä(stringResource(Res.string.lyrics_section),
        stringResource(Res.string.auto_hyphenation_hint)) {
        // Both rows sit in one card, and SanaSoinnutus may add nothing depending on the feature
        // level.
        SanaSoinnutus()
        VähintäänTavuAsetus()
    }
    Asetusryhmä(stringResource(Res.string.layout_section),
        stringResource(Res.string.layout_footer)) {
        Asetteluasetukset()
    }
    // A null title draws only the card and its footer, with no heading above it.
    Asetusryhmä(null, stringResource(Res.string.note_style_footer)) {
        NuottiTyylinValinta()
    }
    Asetusryhmä(stringResource(Res.string.printing_section)) {
        Tulostusasetukset()
    }
    AlustanAsetusosiot()
    // The about view's open flag lives only in this composition. It is composed while true, and
    // its close callback sets the flag back to false.
    var tietojaAuki by remember { mutableStateOf(false) }
    if (tietojaAuki) TietojaNakyma({ tietojaAuki = false })
    Asetusryhmä(stringResource(Res.string.about_section)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.version), Modifier.weight(1f))
            // Ilman versiotietoa näytetään kehityskoonnin merkintä.
            val versio = rememberSovellusversio()
            // With a version, the text combines it with the build from rememberSovelluksenKäännös;
            // with a null version, the development-build string is shown instead.
            Text(
                versio?.let { versioJaKäännös(it, rememberSovelluksenKäännös()) }
                    ?: stringResource(Res.string.about_development_build),
                modifier = Modifier.testTag("asetukset.versio"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(stringResource(Res.string.figurenotes_credits),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        Text(stringResource(Res.string.about_app_copyright),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
        TextButton(
            onClick = { tietojaAuki = true },
            modifier = Modifier.testTag("asetukset.tietoja"),
        ) { Text(stringResource(Res.string.about)) }
    }
}

/**
 * Asetusnäkymän ryhmä: otsikko korostettuna, sisältö korttipinnalla ja
 * mahdollinen alaviite pinnan alla.
 */
@Composable
fun Asetusryhmä(
    otsikko: String?,
    alaviite: String? = null,
    modifier: Modifier = Modifier,
    sisältö: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, and full width and vertical padding are then added to it,
    // so callers cannot remove that spacing.
    Column(modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        if (otsikko != null) {
            Text(
                otsikko,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
            )
        }
        // The card is a tonally raised surface with 12 dp rounded corners. Content is padded
        // inside it, and children are spaced 4 dp apart.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            tonalElevation = 2.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) { sisältö() }
        }
        // The footer is drawn below the card, outside the surface, in a smaller, muted style.
        if (alaviite != null) {
            Text(
                alaviite, color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp),
            )
        }
    }
}

/** Koko rivi on valintakohde. */
@Composable
fun Kytkin(teksti: String, arvo: Boolean, tunniste: String, enabled: Boolean = true, aseta: (Boolean) -> Unit) {
    // The toggleable row with Role.Switch makes the whole row one accessible switch. When enabled
    // is false, both the row and the drawn switch are disabled.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = arvo, enabled = enabled, role = Role.Switch, onValueChange = aseta)
            .testTag(tunniste)
            .padding(vertical = 4.dp)
    ) {
        Text(teksti, modifier = Modifier.weight(1f))
        // Rivi hoitaa vaihdon, joten kytkimellä ei ole omaa käsittelijää.
        Switch(checked = arvo, onCheckedChange = null, enabled = enabled)
    }
}

/** Lyhyt vaihtoehtolista yhtenä alasvetovalikkona otsikon alla. */
@Composable
internal fun <T> Vaihtoehdot(otsikko: String, vaihtoehdot: List<Pair<T, String>>, valittu: T, tunniste: String, avain: (T) -> String, aseta: (T) -> Unit) {
    // The shown label comes from the first pair whose value equals valittu, so with duplicate
    // values the first pair wins. A value not in the list shows an empty string.
    Valinta(
        otsikko,
        vaihtoehdot.firstOrNull { it.first == valittu }?.second.orEmpty(),
        tunniste,
    ) { sulje ->
        vaihtoehdot.forEach { (arvo, nimi) ->
            Vaihtoehto(nimi, arvo == valittu, "$tunniste.${avain(arvo)}") {
                // The menu closes before the new value is applied.
                sulje(); aseta(arvo)
            }
        }
    }
}

/** Otsikko ja valittu arvo rivinä; rivin napautus avaa vaihtoehdot alasvetovalikkona. */
@Composable
private fun Valinta(otsikko: String, arvo: String, tunniste: String, vaihtoehdot: @Composable (sulje: () -> Unit) -> Unit) {
    // Each row keeps its own open flag, so opening one dropdown does not affect the others. The
    // Box anchors the menu to this row.
    var auki by remember { mutableStateOf(false) }
    Box {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable(role = Role.DropdownList) { auki = true }
                .testTag(tunniste).padding(vertical = 8.dp),
        ) {
            Text(otsikko, modifier = Modifier.weight(1f))
            Text(arvo, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The sulje lambda handed to the content just sets auki to false, the same as an
        // outside-tap dismiss.
        DropdownMenu(expanded = auki, onDismissRequest = { auki = false }) { vaihtoehdot { auki = false } }
    }
}

/** Valikon vaihtoehto; valittu on merkitty valintamerkillä. */
@Composable
private fun Vaihtoehto(nimi: String, valittu: Boolean, tunniste: String, valitse: () -> Unit) {
    DropdownMenuItem(
        text = { Text(nimi) },
        onClick = valitse,
        modifier = Modifier.testTag(tunniste),
        leadingIcon = { if (valittu) Icon(Icons.Filled.Check, null) else Spacer(Modifier.size(24.dp)) },
    )
}

/** Uusien kappaleiden sävellaji valittavista sävellajeista. */
@Composable
internal fun Sävellajivalinta(sävellaji: Sävellaji, tunniste: String, aseta: (Sävellaji) -> Unit) {
    // Key names are built with the letters from sävelkirjaimet. Each item's test tag uses the
    // key's teksti value.
    val kirjaimet = sävelkirjaimet()
    Vaihtoehdot(
        stringResource(Res.string.song_key),
        Sävellaji.valittavat.map { it to it.näyttönimi(kirjaimet) },
        sävellaji, tunniste, avain = { it.teksti }, aseta = aseta,
    )
}

/** Uusien kappaleiden tempo miinus- ja pluspainikkeilla. */
@Composable
internal fun Tempovalinta(tempo: Double, tunniste: String, aseta: (Double) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(Res.string.tempo), Modifier.weight(1f))
        // Minus asks for tempo minus Kappaleenasetukset.tempoaskel and passes the result through
        // Tempo.rajattu before aseta. The button is disabled once tempo is no longer above
        // Tempo.hitain.
        IconButton({ aseta(Tempo.rajattu(tempo - Kappaleenasetukset.tempoaskel)) },
            Modifier.testTag("$tunniste.miinus"), enabled = tempo > Tempo.hitain) { Icon(Icons.Filled.Remove, null) }
        // The value is shown rounded with roundToInt, which rounds halves upward, so 119.5 is
        // shown as 120 while the stored Double stays unchanged.
        Text("${tempo.roundToInt()}", Modifier.testTag(tunniste))
        // Plus works like minus in the other direction and is disabled once tempo is no longer
        // below Tempo.nopein.
        IconButton({ aseta(Tempo.rajattu(tempo + Kappaleenasetukset.tempoaskel)) },
            Modifier.testTag("$tunniste.plus"), enabled = tempo < Tempo.nopein) { Icon(Icons.Filled.Add, null) }
    }
}

/** Sointujen sijoittelu sanoihin ja iskuruudukko, kun sointujen sijoittelu on tasolla näkyvissä. */
@Composable
private fun SanaSoinnutus() {
    // When chord placement is not visible at the current level, the function returns before either
    // row is drawn, so the placement and beat grid settings keep their stored values but cannot be
    // changed here.
    if (!näkyvissä(Lisäominaisuus.sointujenSijoittelu, Asetukset.ominaisuustaso)) return
    Vaihtoehdot(
        stringResource(Res.string.chord_placement), Sijoittelutapa.entries.map { it to it.nimi() },
        Asetukset.sijoittelutapa, "asetukset.sijoittelu", avain = { it.name },
    ) { Asetukset.sijoittelutapa = it }
    // The beat grid choice is shown and hidden together with chord placement, since both rows
    // depend on the same visibility check above.
    Vaihtoehdot(
        stringResource(Res.string.beat_grid), Iskuruudukko.entries.map { it to it.nimi() },
        Asetukset.iskuruudukko, "asetukset.ruudukko", avain = { it.name },
    ) { Asetukset.iskuruudukko = it }
}
