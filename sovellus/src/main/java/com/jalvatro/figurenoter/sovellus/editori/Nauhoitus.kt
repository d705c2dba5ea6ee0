/*
 * Runs MIDI recording from the editor. Nauhoituspainike gathers tempo, count-in, metronome and
 * rounding into Nauhoitusohjain.Asetukset, and aloitaNauhoitus builds a controller for them and
 * wraps it in Nauhoitus, which copies the controller's state into Compose state. While
 * Editori.nauhoitus is set, Nauhoituskerros polls the controller once per frame and shows the
 * status, a stop button and a preview of the latest unfinished bars. Once the state reads valmis,
 * it calls kirjoitaNauhoitus, which writes the bars into the track and stores the remarks that
 * NauhoituksenHuomautukset shows. During recording every key is swallowed, and Escape or Space
 * stops it.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvatro.figurenoter.soitin.esitys.Koko
import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.soitin.nauhoitus.Koskettimenlainaus
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.Nauhoitustesti
import com.jalvatro.figurenoter.sovellus.PaperinTeema
import com.jalvatro.figurenoter.sovellus.Vihje
import com.jalvatro.figurenoter.sovellus.käännä
import com.jalvatro.figurenoter.sovellus.esitys.Esisyotto
import com.jalvatro.figurenoter.sovellus.piirto.Nuotit
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.rememberNuottitekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Rytmikvantisointi
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Tempo
import com.jalvatro.figurenoter.ydin.korvaaTahdit
import com.jalvatro.figurenoter.ydin.muokkaaRaitaa

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.count_in
import lanrotix.sovellus.generated.resources.metronome
import lanrotix.sovellus.generated.resources.record_help
import lanrotix.sovellus.generated.resources.record_start
import lanrotix.sovellus.generated.resources.record_stop
import lanrotix.sovellus.generated.resources.recording
import lanrotix.sovellus.generated.resources.recording_bar
import lanrotix.sovellus.generated.resources.recording_bar_title
import lanrotix.sovellus.generated.resources.recording_info
import lanrotix.sovellus.generated.resources.recording_split_info
import lanrotix.sovellus.generated.resources.rounding
import lanrotix.sovellus.generated.resources.rounding_clear
import lanrotix.sovellus.generated.resources.rounding_exact
import lanrotix.sovellus.generated.resources.tempo

import org.jetbrains.compose.resources.stringResource

/**
 * Keeps the start bar and track index from the moment recording began, so kirjoitaNauhoitus writes
 * there even if the cursor or track selection changes meanwhile. Its four Compose fields are
 * copies and change only through peilaa, so they lag the controller until päivitä or lopeta runs.
 */
class Nauhoitus(val ohjain: Nauhoitusohjain, val alkaen: Int, val raita: Int) {
    // Kopioi ohjaimen tilan Compose-tiloihin, jotta näkymä päivittyy.
    private fun peilaa() {
        tila = ohjain.tila
        laskuri = ohjain.laskuri
        nykyinenTahti = ohjain.nykyinenTahti
        keskeneräiset = ohjain.keskeneräiset
    }

    /**
     * Both calls go to the controller first and then mirror its state, so the fields are current
     * right after they return; calling ohjain.päivitä directly would leave the UI stale.
     */
    fun päivitä() { ohjain.päivitä(); peilaa() }
    fun lopeta() { ohjain.lopeta(); peilaa() }

    /**
     * Initial values come from the controller at construction, which is before aloitaNauhoitus
     * calls ohjain.aloita.
     */
    var tila by mutableStateOf(ohjain.tila);  private set
    var laskuri by mutableStateOf(ohjain.laskuri);  private set
    var nykyinenTahti by mutableStateOf(ohjain.nykyinenTahti);  private set
    var keskeneräiset: List<Tahti> by mutableStateOf(ohjain.keskeneräiset);  private set
}

/**
 * Shared red for the record icons in the button, the menu's start button and the panel header.
 */
private val punainen = Color(0xFFD32F2F)

/** Nauhoituksen alkutahti: valinnan tahti, kohdistimen tahti tai kohdistimen
 *  ollessa tahdin lopussa seuraava tahti. */
internal fun Editori.nauhoituksenAlkutahti(): Int {
    val raita = raidalla
    // The next-bar case needs no selection, a cursor inside the track's bars, and kohta equal to
    // that bar's event count but above 0. For example, a cursor at bar 2 with kohta 3 in a bar of
    // 3 events gives 3, while kohta 0 in an empty bar stays at that bar.
    tila.kohdistin?.let { k ->
        if (tila.valinta == null &&
            k.tahti in raita.tahdit.indices &&
            k.kohta > 0 &&
            k.kohta == raita.tahdit[k.tahti].tapahtumat.size
        ) return k.tahti + 1
    }
    // Otherwise a selection beats the cursor, and with neither the recording starts at bar 0.
    return tila.valinta?.tahti ?: tila.kohdistin?.tahti ?: 0
}

/** Aloittaa nauhoituksen, ellei nauhoitus ole jo käynnissä. */
internal fun Editori.aloitaNauhoitus(
    asetukset: Nauhoitusohjain.Asetukset,
    soitin: Toistolaite,
    kosketin: Koskettimenlainaus?,
    palaute: ((Int) -> Unit)? = null,
    palautteenLoppu: ((Int) -> Unit)? = null
) {
    // A second start while one is running is ignored, so only one controller exists at a time.
    if (nauhoitus != null) return
    val ohjain = Nauhoitusohjain(soitin, kosketin, asetukset)
    ohjain.palaute = palaute
    ohjain.palautteenLoppu = palautteenLoppu
    // The start bar and track are captured here, before ohjain.aloita runs, from the editor's
    // current selection and cursor.
    val uusi = Nauhoitus(ohjain, nauhoituksenAlkutahti(), tila.raita)
    nauhoitus = uusi
    ohjain.aloita()
    // Test input is fed only when the controller reports a first beat; a null first beat skips it.
    val alku = ohjain.ensimmäinenIsku
    if (Nauhoitustesti.päällä && alku != null) {
        // Testitilassa syötteet annetaan ensimmäisestä iskusta laskettuina aikoina.
        for ((viesti, t) in Nauhoitustesti.syötteet(asetukset.tempo)) {
            ohjain.syöte(viesti, alku + t)
        }
    }
    // Mirrors whatever the start and any test input produced, so the panel shows it before the
    // first frame poll.
    uusi.päivitä()
}

/** Käsittelee nauhoituksen näppäimet. Nauhoituksen aikana kaikki näppäimet
 *  kulutetaan; muuten Ctrl/Cmd+R avaa nauhoitusvalikon. */
internal fun Editori.nauhoitusnäppäin(
    e: KeyEvent, nauhoitettavissa: Boolean, avaaValikko: () -> Unit
): Boolean {
    // While recording, this returns true for every event, key-ups and other keys included, so no
    // editor command runs. Only a KeyDown of Escape or Space stops the recording.
    nauhoitus?.let { aktiivinen ->
        if (e.type == KeyEventType.KeyDown && (e.key == Key.Escape || e.key == Key.Spacebar)) {
            aktiivinen.lopeta()
        }
        // Nauhoituksen aikana muut näppäinkomennot ohitetaan.
        return true
    }
    // Shift must be up, so Ctrl+Shift+R falls through with false for other handlers; nothing opens
    // when nauhoitettavissa is false.
    if (nauhoitettavissa && e.type == KeyEventType.KeyDown &&
        (e.isCtrlPressed || e.isMetaPressed) && !e.isShiftPressed && e.key == Key.R
    ) {
        avaaValikko()
        return true
    }
    return false
}

/** Kirjoittaa nauhoituksen tuloksen alkutahdista eteenpäin (korvaamalla tahteja)
 *  ja tallentaa huomautukset näytettäviksi. */
internal fun Editori.kirjoitaNauhoitus() {
    // With no recording or no result yet this does nothing and the recording stays set; the frame
    // loop calls it only after the state reads valmis.
    val aktiivinen = nauhoitus ?: return
    val tulos = aktiivinen.ohjain.tulos ?: return
    // The controller is released and the recording cleared before the piece is edited.
    aktiivinen.ohjain.vapauta()
    nauhoitus = null
    // An empty result leaves the piece and cursor untouched, but remarks are still stored below.
    // Otherwise the cursor goes after the last recorded event, e.g. alkaen 4 with 3 bars whose
    // last has 5 events gives Kohdistin(6, 5), and any selection is dropped.
    if (tulos.tahdit.isNotEmpty()) {
        // muokkaaRaitaa returns a pair; the Unit half is discarded and only the edited piece is
        // kept.
        muuta { kappale ->
            kappale.muokkaaRaitaa(aktiivinen.raita) { raita ->
                raita.korvaaTahdit(aktiivinen.alkaen, tulos.tahdit) to Unit
            }.first
        }
        // Kohdistin loppuun nauhoitetuista tahdeista: seuraava nauhoitus jatkuu siitä.
        tila = tila.copy(
            kohdistin = Kohdistin(aktiivinen.alkaen + tulos.tahdit.size - 1, tulos.tahdit.last().tapahtumat.size),
            valinta = null
        )
    }
    // Always replaces the remarks, so an empty list also hides any earlier dialog.
    nauhoituksenHuomautukset = tulos.huomautukset
}

/** Nauhoituksen jakopiste: vain jaetussa MIDI-syöttötilassa, muuten null. */
fun nauhoituksenJakopiste(miditila: Midisyöttötila, jakopiste: Int): Int? =
    if (miditila == Midisyöttötila.jaettu) jakopiste else null


// -- Asetukset, valikko ja nauhoituksen käynnistys -----------------------------

/** Nauhoituspainike ja sen asetusvalikko: tempo, esisyöttö, metronomi ja
 *  pyöristys. Valikon voi avata myös ulkoa `auki`-parametrilla. */
@Composable
fun Nauhoituspainike(
    kappale: Kappale,
    jakopiste: Int? = null,
    auki: Boolean = false,
    asetaAuki: (Boolean) -> Unit = {},
    aloita: (Nauhoitusohjain.Asetukset) -> Unit
) {
    // omaAuki is set by the icon button and auki by the caller; the menu shows if either is true.
    var omaAuki by remember { mutableStateOf(false) }
    val näkyvissä = auki || omaAuki
    // 100 only lasts until the menu opens, because the effect below reloads the tempo from the
    // piece or settings on every opening and drops earlier menu changes.
    var tempo by remember { mutableDoubleStateOf(100.0) }
    // Valikon avautuessa tempo haetaan kappaleesta tai asetuksista.
    LaunchedEffect(näkyvissä) { if (näkyvissä) tempo = kappale.tempo ?: Asetukset.tempo }

    // Clears both flags so the menu closes whichever side opened it.
    fun sulje() {
        omaAuki = false
        asetaAuki(false)
    }

    Box {
        Vihje(stringResource(Res.string.record_help), "Ctrl R") {
            IconButton(onClick = { omaAuki = true }, Modifier.testTag("nauhoitus.avaa")) {
                Icon(Icons.Filled.FiberManualRecord, null, tint = punainen)
            }
        }
        DropdownMenu(näkyvissä, onDismissRequest = { sulje() }) {
            Column(
                Modifier.widthIn(min = 320.dp, max = 380.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(Res.string.tempo), Modifier.weight(1f))
                    // Steps of 5 pass through Tempo.rajattu; minus is disabled at 40 or below and
                    // plus at 200 or above.
                    IconButton({ tempo = Tempo.rajattu(tempo - 5) }, enabled = tempo > 40) {
                        Icon(Icons.Filled.Remove, null)
                    }
                    // Shows the tempo truncated, e.g. 97.5 reads 97.
                    Text(
                        "${tempo.toInt()}", Modifier.width(40.dp).testTag("nauhoitus.tempo")
                    )
                    IconButton({ tempo = Tempo.rajattu(tempo + 5) }, enabled = tempo < 200) {
                        Icon(Icons.Filled.Add, null)
                    }
                }
                // These switches read and write Asetukset directly rather than local state, so
                // their values outlive this menu.
                Valinta(
                    stringResource(Res.string.count_in), Asetukset.nauhoitusEsisyöttö,
                    { Asetukset.nauhoitusEsisyöttö = it }
                )
                Valinta(
                    stringResource(Res.string.metronome), Asetukset.nauhoitusMetronomi,
                    { Asetukset.nauhoitusMetronomi = it }
                )
                Text(stringResource(Res.string.rounding))
                SingleChoiceSegmentedButtonRow {
                    // One segment per rounding entry; itemShape gets the index and count so the
                    // outer segments get the rounded ends.
                    Rytmikvantisointi.Pyöristys.entries.forEachIndexed { i, valinta ->
                        SegmentedButton(
                            Asetukset.nauhoitusPyöristys == valinta,
                            { Asetukset.nauhoitusPyöristys = valinta },
                            shape = SegmentedButtonDefaults.itemShape(i, Rytmikvantisointi.Pyöristys.entries.size)
                        ) { Text(valinta.nimi()) }
                    }
                }
                Text(
                    stringResource(Res.string.recording_info), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The split note appears only when a split point is passed, which
                // nauhoituksenJakopiste gives only in split MIDI input mode.
                if (jakopiste != null) {
                    Text(
                        stringResource(Res.string.recording_split_info), Modifier.testTag("nauhoitus.jaettu"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Closes the menu before starting, then builds the settings from the menu tempo,
                // the piece's time and key signature, the stored switches and rounding, and the
                // split point.
                Button(
                    {
                        sulje()
                        aloita(
                            Nauhoitusohjain.Asetukset(
                                tempo, kappale.tahtilaji, kappale.sävellaji,
                                Asetukset.nauhoitusEsisyöttö,
                                Asetukset.nauhoitusMetronomi, Asetukset.nauhoitusPyöristys,
                                jakopiste
                            )
                        )
                    },
                    Modifier.fillMaxWidth().testTag("nauhoitus.aloita")
                ) {
                    Icon(Icons.Filled.FiberManualRecord, null, tint = punainen)
                    Text(stringResource(Res.string.record_start))
                }
            }
        }
    }
}

/** Pyöristystavan nimi käyttöliittymän kielellä. */
@Composable
private fun Rytmikvantisointi.Pyöristys.nimi(): String = stringResource(
    when (this) {
        // Each rounding entry maps to its own label resource.
        Rytmikvantisointi.Pyöristys.selkeä -> Res.string.rounding_clear
        Rytmikvantisointi.Pyöristys.tarkka -> Res.string.rounding_exact
    }
)

/**
 * The row merges its children's semantics and reports itself as a switch with the current state,
 * so accessibility tools read label and switch as one control. Only the Switch itself reacts to
 * taps.
 */
@Composable
private fun Valinta(otsikko: String, päällä: Boolean, aseta: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {
            role = Role.Switch
            toggleableState = ToggleableState(päällä)
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(otsikko, Modifier.weight(1f))
        Switch(päällä, onCheckedChange = aseta)
    }
}

// -- Nauhoituksen näyttäminen --------------------------------------------------

/** Nauhoituksen aikainen paneeli: tila, pysäytys ja esikatselu nauhoitetuista
 *  tahdeista sekä esisyötön laskuri. */
@Composable
fun Nauhoituskerros(editori: Editori) {
    // Renders nothing unless a recording is active.
    val n = editori.nauhoitus ?: return
    // Keyed on the recording, so a new one restarts the loop. Leaving composition cancels the loop
    // before kirjoitaNauhoitus, leaving the recording set.
    LaunchedEffect(n) {
        // Ohjaimen tila päivitetään joka kehyksellä, kunnes nauhoitus on valmis.
        while (true) {
            // Waits for the next frame, then polls and mirrors the controller; the result is
            // written only after the loop sees valmis.
            withFrameNanos { }
            n.päivitä()
            if (n.tila == Nauhoitusohjain.Tila.valmis) break
        }
        editori.kirjoitaNauhoitus()
    }
    // Bar numbers show one-based, so nykyinenTahti 0 reads 1, and null is also shown as 1.
    val otsikko = when (n.tila) {
        Nauhoitusohjain.Tila.esisyöttö -> stringResource(Res.string.count_in)
        Nauhoitusohjain.Tila.nauhoittaa ->
            stringResource(Res.string.recording_bar, (n.nykyinenTahti ?: 0) + 1)
        else -> stringResource(Res.string.recording)
    }
    val tekstit = rememberNuottitekstit()
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.FiberManualRecord, null, tint = punainen)
            Spacer(Modifier.width(8.dp))
            Text(otsikko, style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("nauhoitus.tila"))
            Spacer(Modifier.weight(1f))
            // Only stops the controller; the frame loop notices the new state and does the
            // writing.
            TextButton(onClick = { n.lopeta() }, Modifier.testTag("nauhoitus.pysayta")) {
                Text(stringResource(Res.string.record_stop))
            }
        }
        // Jaetussa tilassa näytetään melodianäkymä, kun tahdeissa on sointuja.
        val nauhoitetaanEsitystä = n.ohjain.asetukset.jakopiste != null
        // Melody view is used only in split input with chords in some unfinished bar, and it gets
        // a taller box, 94 dp instead of 70.
        val näkymä = if (nauhoitetaanEsitystä &&
            n.keskeneräiset.any { tahti -> tahti.soinnut.isNotEmpty() }) Näkymä.melodia
            else Näkymä.nuotit
        BoxWithConstraints(
            Modifier.fillMaxWidth()
                .height(if (näkymä == Näkymä.nuotit) 70.dp else 94.dp)
                .clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            // Scale fits the 680-unit layout to the box width, capped at 1.4; e.g. 476 dp gives
            // 0.7, while 1000 dp would give about 1.47 and is capped.
            val mittakaava = minOf(
                1.4f,
                maxWidth.value / 680f
            )
            // The preview is rebuilt on every recomposition; the layout below is rebuilt only when
            // the preview, texts or view change.
            val esikatselu = esikatselu(n.keskeneräiset, editori.kappale.tahtilaji)
            val asettelu = remember(esikatselu, tekstit, näkymä) {
                Sivuasettelu(
                    esikatselu, 680.0, näkymä, tekstit.mitoitus
                )
            }
            Box(Modifier.align(Alignment.TopStart)) {
                PaperinTeema { Nuotit(asettelu, tekstit, mittakaava) }
            }
            // The count-in counter is drawn over the notes only while the controller reports one.
            n.laskuri?.let { Esisyotto(it, Koko(200.0, 120.0)) }
        }
    }
}

/** Esikatselukappale neljästä viimeisimmästä keskeneräisestä tahdista. */
private fun esikatselu(keskeneräiset: List<Tahti>, tahtilaji: Tahtilaji): Kappale =
    Kappale(nimi = "", tahtilaji = tahtilaji, tahdit = keskeneräiset.takeLast(4))

/** Näyttää nauhoituksen huomautukset dialogissa käyttäjän kielellä. */
@Composable
fun NauhoituksenHuomautukset(editori: Editori) {
    // The dialog stays while the list is non-empty; OK or dismissal empties it, which removes the
    // dialog.
    val huomautukset = editori.nauhoituksenHuomautukset
    if (huomautukset.isEmpty()) return
    val sulje = { editori.nauhoituksenHuomautukset = emptyList() }
    AlertDialog(
        onDismissRequest = sulje,
        confirmButton = { TextButton(onClick = sulje) { Text("OK") } },
        title = { Text(stringResource(Res.string.recording_bar_title)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (huomautus in huomautukset) {
                    // Each remark's message goes through käännä for the user's language.
                    Text(käännä(huomautus.viesti), fontSize = 14.sp)
                }
            }
        }
    )
}
