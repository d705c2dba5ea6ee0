/*
 * Builds the song editor screen and wires it to the MIDI keyboard, sound playback, recording, file
 * import and a set of dialogs. A new Editori is created for each polku, and every DisposableEffect
 * and LaunchedEffect keyed on it is torn down and restarted with it, so saving, MIDI listening and
 * recording cleanup follow the current editor. Screen-level flags such as which dialog is open,
 * the zoom and the playing position live in remembered states inside KappaleNakyma. They are
 * handed to the top bar, the page and the private helpers either as values with setter lambdas or
 * as the MutableState objects themselves. Key presses are caught in one preview handler on the
 * outer row, which routes them to recording, to the Ctrl/Cmd shortcut table, to F1 help or to the
 * editor's own key handling. Import paths replace the song through editori.muuta, reset the editor
 * state with Editori.aloitustila and open the remarks dialog when the new song carries
 * uncertainties.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.soitin.nauhoitus.Koskettimenlainaus
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.MuokattavaSivu
import com.jalvatro.figurenoter.sovellus.editori.NauhoituksenHuomautukset
import com.jalvatro.figurenoter.sovellus.editori.Raitadialogit
import com.jalvatro.figurenoter.sovellus.editori.Tahtikomennot
import com.jalvatro.figurenoter.sovellus.editori.Tahtikomentovalikko
import com.jalvatro.figurenoter.sovellus.editori.Transponointi
import com.jalvatro.figurenoter.sovellus.editori.Transponointivirheilmoitus
import com.jalvatro.figurenoter.sovellus.editori.aloitaNauhoitus
import com.jalvatro.figurenoter.sovellus.editori.käsitteleNäppäin
import com.jalvatro.figurenoter.sovellus.editori.midiViesti
import com.jalvatro.figurenoter.sovellus.editori.nauhoitusnäppäin
import com.jalvatro.figurenoter.sovellus.editori.rivinKertausPoistuu
import com.jalvatro.figurenoter.sovellus.editori.vaihdaRivinKertaus
import com.jalvatro.figurenoter.sovellus.editori.valittuTahti
import com.jalvatro.figurenoter.sovellus.esitys.EsitysNakyma
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Paperi
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.sovellus.piirto.Zoomaus
import com.jalvatro.figurenoter.sovellus.piirto.rememberNuottitekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.loppu
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.onTyhjä
import com.jalvatro.figurenoter.ydin.raitatieto
import com.jalvatro.figurenoter.ydin.tahdinNimi
import com.jalvatro.figurenoter.ydin.tahdinNumero
import com.jalvatro.figurenoter.ydin.tekijärivi

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FileImport
import compose.icons.fontawesomeicons.solid.Keyboard
import compose.icons.fontawesomeicons.solid.Music

import kotlin.math.max

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.add_via_bluetooth
import lanrotix.sovellus.generated.resources.bars_per_line_bar
import lanrotix.sovellus.generated.resources.bars_per_line_pickup
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.composer
import lanrotix.sovellus.generated.resources.connected_devices
import lanrotix.sovellus.generated.resources.line_breaks
import lanrotix.sovellus.generated.resources.line_too_wide
import lanrotix.sovellus.generated.resources.midi_keyboard
import lanrotix.sovellus.generated.resources.midi_mode_sound
import lanrotix.sovellus.generated.resources.midi_mode_split
import lanrotix.sovellus.generated.resources.no_midi_device
import lanrotix.sovellus.generated.resources.notes
import lanrotix.sovellus.generated.resources.nuotit
import lanrotix.sovellus.generated.resources.ohje
import lanrotix.sovellus.generated.resources.ok
import lanrotix.sovellus.generated.resources.one_bar_per_line_bar
import lanrotix.sovellus.generated.resources.one_bar_per_line_pickup
import lanrotix.sovellus.generated.resources.perform
import lanrotix.sovellus.generated.resources.pikanappaimet
import lanrotix.sovellus.generated.resources.play
import lanrotix.sovellus.generated.resources.remarks
import lanrotix.sovellus.generated.resources.remove_remarks
import lanrotix.sovellus.generated.resources.remove_repeat
import lanrotix.sovellus.generated.resources.repeat_line
import lanrotix.sovellus.generated.resources.song_settings
import lanrotix.sovellus.generated.resources.song_title
import lanrotix.sovellus.generated.resources.songs
import lanrotix.sovellus.generated.resources.split_point
import lanrotix.sovellus.generated.resources.stop
import lanrotix.sovellus.generated.resources.title
import lanrotix.sovellus.generated.resources.tuo
import lanrotix.sovellus.generated.resources.undo
import lanrotix.sovellus.generated.resources.untitled_song

import org.jetbrains.compose.resources.stringResource

/**
 * Owns all screen state for editing the song at polku in kirjasto, and composes the page, its
 * bars, the optional settings panel and every dialog. sulje is called to leave the view, either
 * from the back handling or from the save hint button.
 */
@Composable
fun KappaleNakyma(kirjasto: Kappalekirjasto, polku: String, sulje: () -> Unit) {
    // The scope is tied to this composition and handed to the Editori, so coroutines it launches
    // are cancelled when the screen leaves composition.
    val alue = rememberCoroutineScope()
    // Keying remember on polku builds a fresh Editori when the path changes; every effect below
    // keyed on editori then disposes for the old one and restarts for the new one.
    val editori = remember(polku) { Editori(kirjasto, polku, alue) }
    // The song is saved whenever this editor leaves composition, including when a new polku
    // replaces it.
    DisposableEffect(editori) { editorinSulkeminen(editori) }
    // The device list is read once here as the initial value; after that only the
    // laitteetMuuttuivat callback set in kuunteleMidia updates it.
    val todellisetMidilaitteetTila = remember { mutableStateOf(Midi.kosketin.laitteet) }
    val todellisetMidilaitteet by todellisetMidilaitteetTila
    // Read here because stringResource is composable and cannot be called inside the plain if
    // expression's list building later.
    val midikosketin = stringResource(Res.string.midi_keyboard)
    // Kuvakaappauksissa näytetään kuviteltu kosketin todellisten laitteiden sijaan
    val midilaitteet = if (Kuvakaappaus.päällä) {
        listOf(Midilaite("kuvakaappaus", midikosketin))
    } else todellisetMidilaitteet
    DisposableEffect(editori) {
        // Starting and stopping go with the editor. A replaced editor is therefore stopped before
        // the new one receives input, and the callback keeps the real device list current.
        kuunteleMidia(todellisetMidilaitteetTila, editori)
    }
    // Opens the MIDI panel; remembered without a key, so it survives an editor change.
    var midiAuki by remember { mutableStateOf(false) }
    // The keyboard's listeners are cleared, and a running recording ends, when the editor leaves
    // composition.
    DisposableEffect(editori) { KappaleNakymaMidiVapautus() }
    // Registered after the MIDI effects, so on disposal Compose runs this recording cleanup before
    // them, in reverse order of registration.
    DisposableEffect(editori) { KappaleNakymaNauhoitusVapautus(editori) }
    // Recording is offered only when a real device is connected or the recording test mode is on,
    // the MIDI licence allows it, and no recording is running. For example, with no devices and
    // the test mode off it is false, and Ctrl+R passes false to nauhoitusnäppäin.
    val nauhoitettavissa = (todellisetMidilaitteet.isNotEmpty() || Nauhoitustesti.päällä) &&
        Lisenssit.sallii(Lukittava.midi) && editori.nauhoitus == null
    // Opens the recording options; set from the Ctrl+R handler and from the top bar.
    var nauhoitusAuki by remember { mutableStateOf(false) }
    var bluetoothAuki by remember { mutableStateOf(false) }
    // The three settings are read on every composition and passed down as plain values, so the
    // menus and the MIDI input effect see the current ones.
    val miditila = Asetukset.miditila
    val jakopiste = Asetukset.jakopiste
    val taso = Asetukset.ominaisuustaso
    // Runs on first composition and again whenever the editor or either setting changes, copying
    // both into the MIDI input.
    LaunchedEffect(editori, miditila, jakopiste) {
        editori.midisyöte.tila = miditila
        editori.midisyöte.jakopiste = jakopiste
    }
    val kappale = editori.kappale
    // Base zoom chosen by the zoom keys and buttons. The value 0f means fit to width, so Ctrl+0
    // and sovita simply write 0f.
    var tallennettu by remember { mutableFloatStateOf(0f) }
    // Multiplier of the pinch currently in progress, 1f when none; nipistysPäättyi folds it into
    // tallennettu and sets it back to 1f.
    val nipistysTila = remember { mutableFloatStateOf(1f) }
    var nipistys by nipistysTila
    // Zero until Nuottisivu reports its width through leveysMuuttui. With 0 the fit is computed
    // from paperinSisäleveys(0), which is 200; with a width of 500 it would be 412.
    var alueenLeveys by remember { mutableFloatStateOf(0f) }
    val otsikkoAukiTila = remember { mutableStateOf(false) }
    var otsikkoAuki by otsikkoAukiTila
    var pikanäppäimetAuki by remember { mutableStateOf(false) }
    var ohjeAuki by remember { mutableStateOf(false) }
    val ohjeenKieli = Ohje.kieli()
    // Nolla tarkoittaa, ettei mittakaavaa ole tallennettu: sovitetaan alueen leveyteen
    val perus = if (tallennettu == 0f) Zoomaus.sovita(paperinSisäleveys(alueenLeveys)) else tallennettu
    // The pinch multiplies the base before Zoomaus.rajaa: a base of 1.2 with a pinch of 1.5 gives
    // rajaa(1.8). The keys work on perus only, so a pinch in progress does not change what they
    // store.
    val mittakaava = Zoomaus.rajaa(perus * nipistys)
    // Every transform event multiplies nipistysTila by the gesture's zoom change, which recomposes
    // with the new mittakaava.
    val zoomaus = rememberTransformableState(nipistyksenMuutos(nipistysTila))
    val tekstit = rememberNuottitekstit()
    val fontti = nuottifontti()
    // Attached to the Scaffold below; the focus effect asks it for focus whenever no other view
    // needs the keys.
    val sivunFokus = remember { FocusRequester() }
    val kirjaimet = sävelkirjaimet()
    var asetuksetAuki by remember { mutableStateOf(false) }
    // Set by transponoi when transposition fails, which shows Transponointivirheilmoitus; the
    // focus effect waits until it is cleared.
    val transponointivirheTila = remember { mutableStateOf(false) }
    var transponointivirhe by transponointivirheTila
    // Nauhoituksen aikana transponointi ei ole käytössä
    val transponointi: ((Int) -> Unit)? =
        if (editori.nauhoitus != null) null
        else { puolisävelaskeleet ->
            transponoi(editori, transponointivirheTila, puolisävelaskeleet)
        }
    // Shared with the import helpers, which set it when the new song has uncertainties, and with
    // the remarks dialog buttons, which clear it.
    val huomautuksetAukiTila = remember { mutableStateOf(false) }
    var huomautuksetAuki by huomautuksetAukiTila
    var tuontivalikko by remember { mutableStateOf(false) }
    var sointulappuAuki by remember { mutableStateOf(false) }
    // Tyhjälle kappaleelle tarjotaan sointulapun ottamista kuvasta, jos aloitus sitä pyysi
    LaunchedEffect(editori) {
        // Keyed on editori, so this check runs once per opened song; the sheet opens only if
        // Lisenssit.vaadi calls the given lambda.
        if (editori.kappale.onTyhjä && Aloitustoiminto.otaSointulappuKuvasta()) {
            Lisenssit.vaadi(Lukittava.sointulappuKuvasta) { sointulappuAuki = true }
        }
    }
    var nuottikuvaAuki by remember { mutableStateOf(false) }
    var ääniAuki by remember { mutableStateOf(false) }
    // Holds the song and its starting bar while the performance view is open; while non-null, page
    // keys are not handled and EsitysNakyma is composed.
    val esitysTila = remember { mutableStateOf<Pair<Kappale, Int>?>(null) }
    var esitys by esitysTila
    val tuontivirheTila = remember { mutableStateOf<Syötevirhe?>(null) }
    var tuontivirhe by tuontivirheTila
    // The flag is true while recording runs or any of the title, performance, chord sheet, notes
    // image or sound views, or a track request, is active.
    AsetusnäkymänEsto(
        editori.nauhoitus != null || otsikkoAuki || esitys != null || sointulappuAuki ||
            nuottikuvaAuki || ääniAuki || editori.tila.raitapyyntö != null
    )
    val raidanOletusnimi = raidanOletusnimet()
    val rummunNimi = rumpujenNimet()
    // The picker's callback gets the error and remarks states, so a failed import opens the error
    // dialog and an uncertain one opens the remarks.
    val tuo = rememberTiedostonValitsin { tiedosto ->
        tuoTiedosto(raidanOletusnimi, rummunNimi, editori, huomautuksetAukiTila, tuontivirheTila, tiedosto)
    }
    // Non-null while the song plays; its value keys the follow effect below, so each new playback
    // restarts the tracking loop.
    val toistoTila = remember { mutableStateOf<Toisto?>(null) }
    var toisto by toistoTila
    // The playing bar and note index, passed to the page so the sounding spot can be shown.
    val soivaTila = remember { mutableStateOf<SoivaPaikka?>(null) }
    var soiva by soivaTila

    // Plays from aloitustahti using only the editor's toistoraidat; storing the new Toisto
    // relaunches the follow effect for it.
    fun soita() {
        toisto = Ääni.soita(kappale, aloitustahti(editori), editori.toistoraidat)
    }

    // Clearing toisto cancels the follow effect through its key, and clearing soiva removes the
    // highlight at once.
    fun pysäytä() {
        Ääni.pysäytä()
        toisto = null
        soiva = null
    }

    // Seurataan soivaa kohtaa ruutu kerrallaan, kunnes toisto loppuu tai alkaa uudelleen
    LaunchedEffect(toisto) {
        // With no playback the effect ends at once, which also happens when the loop's own cleanup
        // sets toisto to null and relaunches it.
        val t = toisto ?: return@LaunchedEffect
        while (true) {
            // Suspends until the next frame, so the position is updated once per drawn frame.
            withFrameNanos { }
            // Time elapsed since this playback's start, as measured by Ääni.palaute.
            val hetki = Ääni.palaute.hetki(t.alku)
            // Stops when the timeline has run out or when palaute's play count no longer matches
            // this playback's kerta, meaning another playback has taken over.
            if (hetki >= t.aikajana.kokonaiskesto || Ääni.palaute.toistokerta != t.kerta) break
            soiva = t.aikajana.paikka(hetki)?.let { SoivaPaikka(it.tahti, it.indeksi) }
        }
        // Reached only when the loop breaks; a key change cancels the effect before this point,
        // and there the new value of toisto is kept.
        toisto = null
        soiva = null
    }
    // Keyed on Unit, so it stays for the whole screen, unlike the editor-keyed effects, and stops
    // the sound on leaving if something still plays.
    DisposableEffect(Unit) { toistonLopetus(toistoTila) }
    // Copies the sound feedback setting into Ääni.palaute on first composition and whenever the
    // setting changes, including from the MIDI menu toggle.
    LaunchedEffect(Asetukset.äänipalaute) { Ääni.palaute.päällä = Asetukset.äänipalaute }
    // Fokus palautetaan sivulle aina, kun mikään muu näkymä ei sitä tarvitse
    LaunchedEffect(
        editori.tila.sanatMuokattavana, otsikkoAuki, pikanäppäimetAuki, ohjeAuki, esitys,
        editori.tila.raita, editori.tila.raitapyyntö, editori.nauhoitus, Asetusnäkymä.auki,
        huomautuksetAuki, transponointivirhe, tuontivirhe,
        editori.kappale, asetuksetAuki, editori.tila.paneeli, editori.tila.rivijakotila,
    ) {
        // raita, nauhoitus, the song and the panels are keys but not conditions: a clicked button
        // that an edit disables or removes (undo, redo, delete chord) takes the focus with it, so
        // a change in any of them asks for focus again without ever blocking it.
        if (editori.tila.sanatMuokattavana == null && !otsikkoAuki && !pikanäppäimetAuki && !ohjeAuki &&
            esitys == null && editori.tila.raitapyyntö == null && !Asetusnäkymä.auki &&
            !huomautuksetAuki && !transponointivirhe && tuontivirhe == null
        ) {
            // requestFocus throws when the requester is not yet attached to a focus node;
            // runCatching drops that case.
            runCatching { sivunFokus.requestFocus() }
        }
    }
    // The keys are read on the row, so they also reach the page while a control of the song
    // settings panel beside it holds the focus.
    Row(Modifier.fillMaxSize()
                .onPreviewKeyEvent { e ->
                    if (editori.nauhoitus != null) {
                        editori.nauhoitusnäppäin(e, false) { }
                    } else if (!otsikkoAuki && esitys == null && !sointulappuAuki && !nuottikuvaAuki &&
                        !ääniAuki && editori.tila.raitapyyntö == null
                    ) {
                        // Only a Ctrl or Cmd key-down goes through the shortcut table; anything it
                        // does not handle falls through to F1 and käsitteleNäppäin.
                        if (e.type == KeyEventType.KeyDown && (e.isCtrlPressed || e.isMetaPressed)) {
                            val käsitelty = when (e.key) {
                                Key.Spacebar -> {
                                    if (toisto == null) soita() else pysäytä()
                                    true
                                }
                                // Only Ctrl+Shift+P opens the performance, after the licence
                                // check; plain Ctrl+P is not handled here and goes on to the
                                // editor.
                                Key.P -> if (e.isShiftPressed) {
                                    Lisenssit.vaadi(Lukittava.esitys) {
                                        if (toisto != null) pysäytä()
                                        esitys = kappale to aloitustahti(editori)
                                    }
                                    true
                                } else false
                                // Ctrl+T adds a bar at the selection's bar, else at the cursor's
                                // bar, or with null when neither exists; lisääTahti returns the
                                // new song and the added bar's number. On a chord sheet, lyrics
                                // editing then opens on that bar.
                                Key.T -> {
                                    var uusi = 0
                                    editori.muuta { k ->
                                        val valinta = editori.tila.valinta
                                        val tahti = if (valinta != null) valinta.tahti else editori.tila.kohdistin?.tahti
                                        val (lisätty, lisättyTahti) = k.lisääTahti(tahti)
                                        uusi = lisättyTahti
                                        lisätty
                                    }
                                    if (kappale.laji == Kappalelaji.sointulehti) {
                                        editori.tila = editori.tila.copy(sanatMuokattavana = uusi)
                                    }
                                    true
                                }
                                // Ctrl+O opens the file picker only when file import is visible at
                                // the current feature level.
                                Key.O -> if (näkyvissä(Lisäominaisuus.tiedostotuonti, taso)) {
                                    tuo()
                                    true
                                } else false
                                // Zooming in and out starts from perus, so from a fit-to-width
                                // scale it first stores that fitted value changed by one step.
                                Key.Equals, Key.Plus, Key.NumPadAdd -> {
                                    tallennettu = Zoomaus.suurenna(perus)
                                    true
                                }
                                Key.Minus, Key.NumPadSubtract -> {
                                    tallennettu = Zoomaus.pienennä(perus)
                                    true
                                }
                                Key.Zero -> {
                                    tallennettu = 0f
                                    true
                                }
                                Key.Slash -> {
                                    pikanäppäimetAuki = true
                                    true
                                }
                                Key.Comma -> {
                                    Asetusnäkymä.avaa()
                                    true
                                }
                                // Ctrl+R lets nauhoitusnäppäin decide; its result becomes the
                                // handled flag, and it opens the recording options through the
                                // lambda.
                                Key.R -> editori.nauhoitusnäppäin(e, nauhoitettavissa) { nauhoitusAuki = true }
                                // Ctrl+Shift+L also works while line-break mode is on even if the
                                // feature is hidden at this level, so the mode can be switched off
                                // again.
                                Key.L -> if (e.isShiftPressed &&
                                    (näkyvissä(Lisäominaisuus.rivijako, taso, kappale) || editori.tila.rivijakotila)
                                ) {
                                    vaihdaRivijako(editori)
                                    true
                                } else false
                                Key.I -> if (e.isAltPressed) {
                                    asetuksetAuki = !asetuksetAuki
                                    true
                                } else false
                                // Transponointi.suunta turns the arrow key into a semitone step or
                                // null; null leaves the key unhandled.
                                Key.DirectionUp, Key.DirectionDown -> {
                                    val suunta = Transponointi.suunta(e)
                                    if (suunta != null) {
                                        transponointi?.invoke(suunta)
                                        true
                                    } else false
                                }
                                else -> false
                            }
                            if (käsitelty) return@onPreviewKeyEvent true
                        }
                        // F1 opens the help only when a help language exists; otherwise the key
                        // goes to käsitteleNäppäin, whose result is the handler's result.
                        if (e.type == KeyEventType.KeyDown && e.key == Key.F1 && ohjeenKieli != null) {
                            ohjeAuki = true
                            true
                        } else {
                            käsitteleNäppäin(editori, e, kirjaimet)
                        }
                    } else false
                }
    ) {
        // The Scaffold takes the remaining width of the row, so the settings panel keeps its own
        // width at the right. focusRequester comes before focusable so the requester is bound to
        // this focus target.
        Scaffold(
            modifier = Modifier
                .weight(1f)
                .background(Brush.verticalGradient(listOf(Teema.pohjaYlä, Teema.pohjaAla)))
                .focusRequester(sivunFokus)
                .focusable(),
            topBar = {
                Yläpalkki(
                    kappale = kappale,
                    editori = editori,
                    sulje = sulje,
                    transponointi = transponointi,
                    nauhoitettavissa = nauhoitettavissa,
                    miditila = miditila,
                    jakopiste = jakopiste,
                    taso = taso,
                    ohjeenKieli = ohjeenKieli,
                    tekstit = tekstit,
                    soi = toisto != null,
                    soita = { if (toisto == null) soita() else pysäytä() },
                    esitä = {
                        if (toisto != null) pysäytä()
                        esitys = kappale to aloitustahti(editori)
                    },
                    asetuksetAuki = asetuksetAuki,
                    vaihdaAsetukset = { asetuksetAuki = !asetuksetAuki },
                    midilaitteet = midilaitteet,
                    midiAuki = midiAuki,
                    asetaMidiAuki = { midiAuki = it },
                    bluetoothAuki = bluetoothAuki,
                    asetaBluetoothAuki = { bluetoothAuki = it },
                    nauhoitusAuki = nauhoitusAuki,
                    asetaNauhoitusAuki = { nauhoitusAuki = it },
                    avaaPikanäppäimet = { pikanäppäimetAuki = true },
                    avaaOhje = { ohjeAuki = true },
                    tuontivalikko = tuontivalikko,
                    asetaTuontivalikko = { tuontivalikko = it },
                    tuo = tuo,
                    avaaSointulappu = { sointulappuAuki = true },
                    avaaNuottikuva = { nuottikuvaAuki = true },
                    avaaÄäni = { ääniAuki = true },
                    avaaHuomautukset = { huomautuksetAuki = true },
                    suurenna = { tallennettu = Zoomaus.suurenna(perus) },
                    pienennä = { tallennettu = Zoomaus.pienennä(perus) },
                    sovita = { tallennettu = 0f },
                )
            },
            bottomBar = {
                Alapalkki(editori, kappale, alueenLeveys)
            },
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ) { reunat ->
            Nuottisivu(
                reunat = reunat,
                zoomaus = zoomaus,
                nipistys = nipistys,
                editori = editori,
                kappale = kappale,
                mittakaava = mittakaava,
                tekstit = tekstit,
                fontti = fontti,
                soiva = soiva,
                leveysMuuttui = { alueenLeveys = it },
                nipistysPäättyi = {
                    tallennettu = Zoomaus.rajaa(perus * nipistys)
                    nipistys = 1f
                },
                avaaOtsikko = { otsikkoAuki = true },
            )
        }
        // Composed inside the row, so keys pressed while one of its controls has focus still pass
        // through the row's preview handler.
        if (asetuksetAuki) {
            KappaleenAsetukset(editori, { asetuksetAuki = false })
        }
    }
    // Dismissing the error clears the flag, which lets the focus effect return focus to the page.
    if (transponointivirhe) {
        Transponointivirheilmoitus { transponointivirhe = false }
    }
    // Back closes an open presentation first, then line-break mode. Otherwise it stops playback,
    // saves and then closes the view.
    Takaisin(true) { takaisinPainettu(editori, sulje, esitysTila, toistoTila, soivaTila) }
    // Closing the performance clears esitys, which reenables the page keys and refocuses the page.
    esitys?.let { (k, alku) ->
        EsitysNakyma(k, alku, { esitys = null })
    }
    // The dialog shows while an import error is stored: the error message as title and its
    // optional guidance as text.
    tuontivirhe?.let { virhe ->
        AlertDialog(
            onDismissRequest = { tuontivirhe = null },
            confirmButton = { tuontivirheNappi(tuontivirheTila) },
            title = { virheTeksti(virhe) },
            text = { virheOhje(virhe) }
        )
    }
    // Offers three ways out: clear the stored uncertainties, just close, or undo the last change
    // through editori.kumoa and close.
    if (huomautuksetAuki) {
        AlertDialog(
            onDismissRequest = { huomautuksetAuki = false },
            confirmButton = {
                Row {
                    poistaEpavarmuudetNappi(editori, huomautuksetAukiTila)
                    huomautuksetNappi(huomautuksetAukiTila)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    editori.kumoa()
                    huomautuksetAuki = false
                }) { Text(stringResource(Res.string.undo)) }
            },
            title = { Text(stringResource(Res.string.remarks)) },
            text = { epävarmuudetSarake(kappale) }
        )
    }
    // Composed on every pass without a condition here.
    Raitadialogit(editori)
    NauhoituksenHuomautukset(editori)
    if (pikanäppäimetAuki) {
        // The last argument tells the shortcut view whether a help language exists.
        Pikanappaimet({ pikanäppäimetAuki = false }, kirjaimet, ohjeenKieli != null)
    }
    // Both conditions are needed: ohjeAuki may be true from the top bar even when no help language
    // is available.
    if (ohjeAuki && ohjeenKieli != null) {
        OhjeNakyma(ohjeenKieli) { ohjeAuki = false }
    }
    // The chord sheet result keeps the current song name when the new one has none.
    if (sointulappuAuki) {
        SointulappuNakyma(
            valmis = { uusi -> tallennaTuotu(editori, uusi) },
            sulje = { sointulappuAuki = false }
        )
    }
    // Unlike the other imports, a notes image result is saved at once and the view's valmis
    // callback runs after that.
    if (nuottikuvaAuki) {
        NuottikuvaNakyma({ uusi, valmis ->
            tallennaMuutos(editori, huomautuksetAukiTila, uusi, valmis)
        }, { nuottikuvaAuki = false })
    }
    // The sound result replaces the song without an explicit save.
    if (ääniAuki) {
        AaniNakyma({ uusi ->
            asetaTuotu(editori, huomautuksetAukiTila, uusi)
        }, { ääniAuki = false })
    }
    // The fields are remembered inside the if, so they are dropped when the dialog closes and
    // start again from the song's current values at the next opening; a missing composer or
    // lyricist starts as an empty field.
    if (otsikkoAuki) {
        val nimi = remember { mutableStateOf(kappale.nimi) }
        val tekijä = remember { mutableStateOf(kappale.tekijä ?: "") }
        val sanoittaja = remember { mutableStateOf(kappale.sanoittaja ?: "") }
        AlertDialog(
            onDismissRequest = { otsikkoAuki = false },
            confirmButton = { TallennaNappi(editori, nimi, tekijä, sanoittaja, otsikkoAukiTila) },
            dismissButton = { SuljeNappi(otsikkoAukiTila) },
            title = { Text(stringResource(Res.string.title)) },
            text = { KappaleNakymaKentat(nimi, tekijä, sanoittaja) }
        )
    }
}

// Vaihtaa rivijakotilan päälle tai pois ja tyhjentää samalla kohdistimen ja valinnat.
private fun vaihdaRivijako(editori: Editori) {
    // The cursor and both selections are cleared so no position from the other mode stays active.
    editori.tila = editori.tila.copy(
        kohdistin = null, valinta = null, valittu = null,
        rivijakotila = !editori.tila.rivijakotila
    )
}

// Toisto alkaa kappaleen alusta, jos kohdistin on kappaleen lopussa eikä mitään ole valittu.
// Muuten aloitetaan paikkavalinnan, sävelvalinnan tai kohdistimen tahdista, tässä järjestyksessä.
private fun aloitustahti(editori: Editori): Int {
    // With the cursor at the track's end and nothing selected, playback starts at bar 0. With a
    // range selection starting at bar 2 and the cursor at bar 5, it starts at bar 2.
    val t = editori.tila
    if (t.kohdistin != null && t.valinta == null && t.valittu == null
        && t.kohdistin == editori.raidalla.loppu) return 0
    return t.valinta?.tahti ?: t.valittu?.tahti ?: t.kohdistin?.tahti ?: 0
}

// Paperin leveys ilman reunuksia, vähintään 200.
internal fun paperinSisäleveys(leveys: Float) = max(200f, leveys - 88f)

/**
 * Stops through FeedbackHolder.palaute and clears both states, doing with MutableState objects
 * what the local pysäytä inside KappaleNakyma does with its delegated variables.
 */
internal fun pysäytä(toisto: MutableState<Toisto?>, soiva: MutableState<SoivaPaikka?>) {
    FeedbackHolder.palaute.pysäytä()
    toisto.value = null; soiva.value = null
}

// Starts the MIDI keyboard, tracks its devices and forwards incoming messages to the editor
// when the MIDI feature is licensed.
private fun DisposableEffectScope.kuunteleMidia(
    todellisetMidilaitteet: MutableState<List<Midilaite>>,
    editori: Editori
): DisposableEffectResult {
    // The device callback is set before käynnistä, so changes during startup reach the state, and
    // the list is read again right after starting.
    Midi.kosketin.laitteetMuuttuivat = { todellisetMidilaitteet.value = it }
    Midi.kosketin.käynnistä()
    todellisetMidilaitteet.value = Midi.kosketin.laitteet
    // The licence is checked for each message, so a change in the licence applies to the next
    // message without restarting the keyboard.
    Midi.kosketin.vastaanottaja = {
        if (Lisenssit.sallii(Lukittava.midi)) {
            editori.midiViesti(it)
        }
    }
    // Disposal only stops the keyboard; the listeners set here are cleared by the separate
    // KappaleNakymaMidiVapautus effect.
    return onDispose {
        Midi.kosketin.pysäytä()
    }
}

/**
 * Returns a disposal that saves the editor's song; used with a DisposableEffect keyed on editori.
 */
private fun DisposableEffectScope.editorinSulkeminen(editori: Editori): DisposableEffectResult =
    onDispose {
        editori.tallenna()
    }

// Scales the zoom level by the pinch gesture's zoom change; pan and rotation are ignored.
private fun nipistyksenMuutos(nipistys: MutableFloatState): (Float, Offset, Float) -> Unit =
    { muutos, _, _ ->
        nipistys.floatValue = nipistys.floatValue * muutos
    }

/**
 * Transponointi.transponoi reports failure by returning false, which raises the flag that shows
 * the error dialog.
 */
private fun transponoi(editori: Editori, transponointivirhe: MutableState<Boolean>, suunta: Int) {
    if (!Transponointi.transponoi(editori, suunta)) {
        transponointivirhe.value = true
    }
}

// Replaces the edited song with the imported one and opens the notes when the import was uncertain.
private fun tuoTiedosto(
    raidanOletusnimi: (Int) -> String,
    rummunNimi: (Rumpu) -> String,
    editori: Editori,
    huomautuksetAuki: MutableState<Boolean>,
    tuontivirhe: MutableState<Syötevirhe?>,
    tiedosto: ValittuTiedosto
) {
    // tuoKappaleeksi reports bad input by throwing Syötevirhe; then muuta is not reached and the
    // edited song stays as it was.
    try {
        val tuotu = tuoKappaleeksi(tiedosto, raidanOletusnimi, rummunNimi)
        editori.muuta { tuotu }
        // The editor state restarts for the imported song, so no cursor or selection points into
        // the replaced one.
        editori.tila = Editori.aloitustila(tuotu)
        huomautuksetAuki.value = tuotu.epävarmuudet.isNotEmpty()
    } catch (e: Syötevirhe) {
        tuontivirhe.value = e
    }
}

/**
 * Returns a disposal that stops the sound only when a playback is still recorded in the state.
 */
private fun DisposableEffectScope.toistonLopetus(toisto: MutableState<Toisto?>): DisposableEffectResult =
    onDispose {
        if (toisto.value != null) Ääni.pysäytä()
    }

/**
 * Shows the song name, or the untitled text when the name is empty.
 */
@Composable
internal fun kappaleOtsikko(kappale: Kappale) {
    val nimi = kappale.nimi.ifEmpty { stringResource(Res.string.untitled_song) }
    Text(nimi)
}

/**
 * The back button saves explicitly before calling sulje.
 */
@Composable
internal fun tallennusVihje(editori: Editori, sulje: () -> Unit) {
    Vihje(stringResource(Res.string.songs)) {
        IconButton(onClick = {
            editori.tallenna()
            sulje()
        }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.songs)) }
    }
}

/**
 * The performance opens only if Lisenssit.vaadi calls the lambda for Lukittava.esitys.
 */
@Composable
internal fun esitysNappi(esitä: () -> Unit) {
    TextButton(
        onClick = {
            // esitä stops any running playback first and opens the performance with the song and
            // the starting bar taken from the editor.
            Lisenssit.vaadi(Lukittava.esitys) { esitä() }
        },
        modifier = Modifier.testTag("esitys.avaa")
    ) {
        Text(stringResource(Res.string.perform))
    }
}

/**
 * The icon and its label follow soi: play when nothing sounds, stop while playing.
 */
@Composable
internal fun soittoNappi(soi: Boolean, soita: () -> Unit) {
    // soita stops the playback when something is playing, otherwise it starts it.
    IconButton(
        onClick = soita,
        modifier = Modifier.testTag("editori.soita")
    ) {
        Icon(
            if (!soi) Icons.Filled.PlayArrow else Icons.Filled.Stop,
            stringResource(if (!soi) Res.string.play else Res.string.stop)
        )
    }
}

/** Kappaleen asetukset -painike; vaihtaa asetuspaneelin auki/kiinni. */
@Composable
internal fun asetuksetPainike(asetuksetAuki: Boolean, vaihdaAsetukset: () -> Unit) {
    // The tint shows whether the panel is open: primary when open, the normal content colour when
    // closed.
    IconButton(onClick = vaihdaAsetukset, modifier = Modifier.testTag("editori.kappaleenAsetukset")) {
        Icon(
            Icons.Filled.Tune, contentDescription = stringResource(Res.string.song_settings),
            tint = if (asetuksetAuki) MaterialTheme.colorScheme.primary else LocalContentColor.current
        )
    }
}

private fun Midilaite.midilaitteenNimi(): CharSequence = nimi

/** MIDI-painike: avaa MIDI-paneelin vain, jos lisenssi sallii. Lukollinen. */
@Composable
internal fun midiPainike(asetaMidiAuki: (Boolean) -> Unit, midikuvaus: String, midilaitteet: List<Midilaite>) {
    val asiaTunniste = Lukittava.midi
    // Clicking only ever opens the panel and never closes it. The call runs only inside the lambda
    // handed to Lisenssit.vaadi, so the panel opens only if that call invokes it for Lukittava.midi.
    IconButton(
        onClick = { Lisenssit.vaadi(asiaTunniste) { asetaMidiAuki(true) } },
        modifier = Modifier.testTag("editori.midi")
    ) {
        // Tinted primary when at least one device is listed, grey when none is.
        Icon(
            Icons.Filled.Piano, contentDescription = midikuvaus,
            tint = if (midilaitteet.isNotEmpty()) MaterialTheme.colorScheme.primary else Color.Gray
        )
    }
}

/** Tekstirivi: "✓ " edessä kun tila on valittuna. */
@Composable
private fun midiTilaTeksti(miditila: Midisyöttötila, kohde: Midisyöttötila, nimi: org.jetbrains.compose.resources.StringResource) {
    // For example, with miditila soinnut and kohde soinnut the line reads "✓ " followed by the
    // mode name; for other modes there is no mark.
    Text((if (miditila == kohde) "✓ " else "") + stringResource(nimi))
}

/** Tekstirivi jakopisteen valinnalle. */
@Composable
private fun jakopisteTeksti(jakopiste: Int, piste: Int, nimi: String) {
    // The split point's name is placed into the split_point text, with the check mark only for the
    // selected point.
    Text((if (jakopiste == piste) "✓ " else "") + stringResource(Res.string.split_point, nimi))
}

// ---- Valikot ----

@Composable
internal fun ColumnScope.midiValikko(
    midilaitteet: List<Midilaite>,
    editori: Editori,
    miditila: Midisyöttötila,
    asetaMidiAuki: (Boolean) -> Unit,
    asetaBluetoothAuki: (Boolean) -> Unit,
    taso: Ominaisuustaso,
    jakopiste: Int,
) {
    // Heading over the device list: the no-device text when the list is empty, otherwise the
    // connected devices heading.
    Text(
        text = stringResource(
            if (midilaitteet.isEmpty()) Res.string.no_midi_device else Res.string.connected_devices
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
    // One plain, not clickable, line per device.
    midilaitteet.forEach { Text(text = it.nimi, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
    // The MIDI panel is closed before the Bluetooth one opens, so the two are not shown together.
    DropdownMenuItem(text = { Text(stringResource(Res.string.add_via_bluetooth)) }, onClick = {
        asetaMidiAuki(false); asetaBluetoothAuki(true)
    })
    HorizontalDivider()
    // Kept apart so it can be added or left out by the takeIf below.
    val jakoPari = Midisyöttötila.jaettu to Res.string.midi_mode_split
    // takeIf gives null when the split mode is hidden and not selected, and filterNotNull then
    // drops it, leaving the notes and chords modes.
    listOf(
        Midisyöttötila.sävelet to Res.string.notes,
        Midisyöttötila.soinnut to Res.string.chords,
        // Jakotila näytetään, kun ominaisuus on tällä tasolla näkyvissä tai tila on jo valittuna.
        jakoPari.takeIf { näkyvissä(Lisäominaisuus.midinJakotila, taso) || miditila == Midisyöttötila.jaettu },
    )
        .filterNotNull()
        .forEach { (t, nimi) ->
            DropdownMenuItem(
                text = { midiTilaTeksti(miditila, t, nimi) },
                onClick = { Asetukset.miditila = t; editori.midisyöte.nollaa() },
            )
        }
    HorizontalDivider()
    // Toggles the stored setting only; the effect keyed on Asetukset.äänipalaute copies it into
    // Ääni.palaute.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.midi_mode_sound)) },
        onClick = { Asetukset.äänipalaute = !Asetukset.äänipalaute },
    )
    // The split point choices are listed only while the split mode is selected.
    if (miditila == Midisyöttötila.jaettu) {
        HorizontalDivider()
        midiJakopisteet().forEach { (p, nimi) ->
            DropdownMenuItem(
                text = { jakopisteTeksti(jakopiste, p, nimi) },
                onClick = { Asetukset.jakopiste = p },
            )
        }
    }
}

/** Pysäyttää mahdollisen toiston ja aloittaa nauhoituksen valitulle raidalle annetuilla asetuksilla. */
internal fun nauhoituksenAloitus(
    kappale: Kappale,
    editori: Editori,
    soi: Boolean,
    soita: () -> Unit,
    asetukset: Nauhoitusohjain.Asetukset,
) {
    // Any running playback is stopped first (soita stops a running one), so playback and
    // recording never run at the same time.
    if (soi) {
        // soita toggles, so calling it while soi is true stops the playback.
        soita()
    }
    // The track info is read once, so notes sounded during the recording use the track that was
    // selected when it started.
    val raitatieto = kappale.raitatieto(editori.tila.raita)
    // The recording gets the sound device and keyboard plus callbacks that sound a pressed note
    // with the track's info and release a lifted one.
    editori.aloitaNauhoitus(
        asetukset,
        Ääni.palaute as Toistolaite,
        Midi.kosketin as Koskettimenlainaus,
        { Ääni.palaute.painettu(it, raitatieto) },
        { Ääni.palaute.nostettu(it) },
    )
}

@Composable
private fun rivijakoKuvake(editori: Editori) {
    Icon(
        imageVector = Icons.Filled.ViewWeek,
        contentDescription = stringResource(Res.string.line_breaks),
        // Päällä oleva rivijakotila näkyy kuvakkeen värinä.
        tint = if (editori.tila.rivijakotila) MaterialTheme.colorScheme.primary else LocalContentColor.current,
    )
}

@Composable
internal fun rivijakoNappi(editori: Editori) {
    // The click toggles line-break mode through vaihdaRivijako, which also clears the cursor and
    // selections.
    IconButton(onClick = { vaihdaRivijako(editori) }, modifier = Modifier.testTag("editori.rivijako")) {
        rivijakoKuvake(editori)
    }
}

/**
 * Each click calls vaihdaRivinKertaus on the editor.
 */
@Composable
internal fun repeatLineButton(editori: Editori) {
    // Enabled only while a bar is selected and row-split mode is off. The label is remove_repeat
    // when rivinKertausPoistuu is true, otherwise repeat_line, so it follows the current repeat
    // state.
    IconButton(
        onClick = { editori.vaihdaRivinKertaus() },
        enabled = editori.valittuTahti != null && !editori.tila.rivijakotila,
        modifier = Modifier.testTag("editori.kertaarivi"),
        content = {
            Icon(
                imageVector = Icons.Filled.Repeat,
                contentDescription = stringResource(
                    if (editori.rivinKertausPoistuu) Res.string.remove_repeat else Res.string.repeat_line
                )
            )
        }
    )
}

/**
 * Only sets the shared flag; tahtikomentoMenu clears it when its menu is closed.
 */
@Composable
internal fun tahditButton(tahdit: MutableState<Boolean>) {
    IconButton(
        onClick = { tahdit.value = true },
        modifier = Modifier.testTag("editori.tahdit"),
        content = { Icon(FontAwesomeIcons.Solid.Music, stringResource(Res.string.nuotit)) }
    )
}

@Composable
internal fun ColumnScope.tahtikomentoMenu(editori: Editori, tahdit: MutableState<Boolean>) {
    // A new Tahtikomennot is built for the editor on each composition and passed to the menu
    // together with the close action.
    val tahtikomennot = Tahtikomennot(editori)
    Tahtikomentovalikko(tahtikomennot, { tahdit.value = false })
}

@Composable
internal fun pikanappaimetButton(avaaPikanäppäimet: () -> Unit) {
    // Only opens the view; the code showing the shortcut view must close it.
    IconButton(
        onClick = avaaPikanäppäimet,
        content = {
            Icon(
                FontAwesomeIcons.Solid.Keyboard,
                stringResource(Res.string.pikanappaimet)
            )
        }
    )
}

/**
 * Only opens the help; OhjeNakyma closes it through its own callback.
 */
@Composable
internal fun ohjeButton(avaaOhje: () -> Unit) {
    IconButton(
        onClick = avaaOhje,
        modifier = Modifier.testTag("editori.ohje"),
        content = { Icon(Icons.AutoMirrored.Filled.Help, stringResource(Res.string.ohje)) }
    )
}

/**
 * Only opens the import menu; the menu's entries go through valitseTuonti, which closes it again.
 */
@Composable
internal fun tuontiButton(asetaTuontivalikko: (Boolean) -> Unit) {
    IconButton(
        onClick = { asetaTuontivalikko(true) },
        modifier = Modifier.testTag("editori.tuo"),
        content = {
            Icon(
                FontAwesomeIcons.Solid.FileImport,
                stringResource(Res.string.tuo)
            )
        }
    )
}

// Sulkee tuontivalikon ennen valitun tuonnin käynnistämistä
internal fun valitseTuonti(tuo: () -> Unit, asetaTuontivalikko: (Boolean) -> Unit) {
    // The menu is closed before tuo runs, so it is already closed even if tuo throws.
    asetaTuontivalikko(false)
    tuo()
}

/**
 * Draws the page column at the inner width sisä, with spacing that grows with the scale: at
 * mittakaava 1.5 the gap is 24 dp. Below the title block come the editable page, at most one
 * layout notice, and any extra verses.
 */
@Composable
internal fun KappaleColumnContent(
    sisä: Float,
    mittakaava: Float,
    editori: Editori,
    asettelu: Sivuasettelu,
    tekstit: Nuottitekstit,
    kappale: Kappale,
    avaaOtsikko: () -> Unit,
    fontti: FontFamily,
    soiva: SoivaPaikka?,
) {
    Column(
        modifier = Modifier.width(sisä.dp),
        verticalArrangement = Arrangement.spacedBy((16 * mittakaava).dp),
    ) {
        // The whole title block is tappable and only opens the title dialog; closing it is left
        // to the dialog.
        Column(
            modifier = Modifier.testTag("otsikko").clickable { avaaOtsikko() },
            verticalArrangement = Arrangement.Top,
        ) {
            Column {
                // Read once, so the text and its opacity below agree on whether a composer line
                // exists.
                val tekijärivi = kappale.tekijärivi
                // An empty name shows the song title placeholder in grey, so the reader sees where
                // to tap.
                Text(
                    text = kappale.nimi.ifEmpty { stringResource(Res.string.song_title) },
                    color = if (kappale.nimi.isEmpty()) Color.Gray else Paperi.teksti,
                    fontSize = (26 * mittakaava).sp,
                    fontFamily = fontti,
                )
                // Without a composer line the placeholder is drawn at 0.35 alpha; a real line at
                // 0.7.
                Text(
                    text = tekijärivi?.let { käännä(it) } ?: stringResource(Res.string.composer),
                    color = Paperi.teksti.copy(alpha = if (tekijärivi == null) 0.35f else 0.7f),
                    fontSize = (14 * mittakaava).sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = fontti,
                )
            }
        }
        // The playing position is passed on, so a change of it recomposes the page.
        MuokattavaSivu(editori, asettelu, tekstit, mittakaava, soiva)
        // Rivin tahtimäärä jäi pyydettyä pienemmäksi: kerrotaan, mikä tahti esti.
        val tahtimäärä = asettelu.tahtimäärä
        // The bar that kept the line shorter than asked, if the layout reports one.
        val kuristin = tahtimäärä?.esteenä
        // The notice shows only when fewer bars fit than were asked for and a limiting bar is
        // known.
        if (tahtimäärä != null && tahtimäärä.tahtejaRivilla < tahtimäärä.pyydetty && kuristin != null) {
            // A null bar number selects the pickup texts below.
            val tahti = kappale.tahdinNumero(kuristin)
            // For example, with 4 bars asked, 3 on the line and bar number 7, bars_per_line_bar
            // gets 3, 7 and 4; with one bar on the line, the one-bar texts are used instead.
            val teksti = when {
                tahtimäärä.tahtejaRivilla == 1 && tahti != null ->
                    stringResource(Res.string.one_bar_per_line_bar, tahti, tahtimäärä.pyydetty)
                tahtimäärä.tahtejaRivilla == 1 ->
                    stringResource(Res.string.one_bar_per_line_pickup, tahtimäärä.pyydetty)
                tahti != null ->
                    stringResource(Res.string.bars_per_line_bar, tahtimäärä.tahtejaRivilla, tahti, tahtimäärä.pyydetty)
                else ->
                    stringResource(Res.string.bars_per_line_pickup, tahtimäärä.tahtejaRivilla, tahtimäärä.pyydetty)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.Gray,
                )
                Text(
                    text = teksti,
                    modifier = Modifier.testTag("rivi.tahtimaara"),
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
            }
        } else if (asettelu.ylileveätRivit.isNotEmpty()) {
            // The too-wide warning appears only when the bars-per-line notice does not.
            Text(
                text = stringResource(Res.string.line_too_wide),
                color = Color(0xFFE65100),
                fontSize = 13.sp,
            )
        }
        // Each extra verse is drawn as its own text under the page, at a size that follows the
        // scale.
        kappale.lisäsäkeistöt.forEach { säe ->
            Text(
                text = säe,
                color = Paperi.teksti,
                fontSize = (13 * mittakaava).sp,
                fontFamily = fontti,
            )
        }
    }
}

@Composable
private fun tuontivirheNappi(tuontivirhe: MutableState<Syötevirhe?>) {
    // Clearing the stored error closes the import error dialog.
    TextButton(onClick = { tuontivirhe.value = null }) { Text(stringResource(Res.string.ok)) }
}

@Composable
private fun virheTeksti(virhe: Syötevirhe) {
    Text(käännä(virhe.viesti))
}

@Composable
private fun virheOhje(virhe: Syötevirhe) {
    // With no guidance text nothing is drawn.
    val ohje = virhe.ohje ?: return
    Text(käännä(ohje))
}

@Composable
private fun huomautuksetNappi(huomautuksetAuki: MutableState<Boolean>) {
    // Closes the remarks and keeps the uncertainties in the song.
    TextButton(onClick = { huomautuksetAuki.value = false }) { Text(stringResource(Res.string.ok)) }
}

@Composable
private fun poistaEpavarmuudetNappi(editori: Editori, huomautuksetAuki: MutableState<Boolean>) {
    // The song is replaced through muuta by a copy with an empty uncertainty list, and then the
    // dialog closes.
    TextButton(onClick = {
        editori.muuta { it.copy(epävarmuudet = emptyList()) }
        huomautuksetAuki.value = false
    }) { Text(stringResource(Res.string.remove_remarks), textAlign = TextAlign.Center) }
}

@Composable
private fun epävarmuudetSarake(kappale: Kappale) {
    // Scrolls, so a long list of uncertainties stays inside the dialog.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (e in kappale.epävarmuudet) {
            // A remark tied to a named bar is prefixed with that name and a colon; otherwise it
            // shows the message alone.
            val etuliite = kappale.tahdinNimi(e)?.let { "${käännä(it)}: " } ?: ""
            Text(etuliite + käännä(e.viesti))
        }
    }
}

/**
 * Applies a chord sheet result: the new song replaces the current one and the editor state
 * restarts from it.
 */
private fun tallennaTuotu(editori: Editori, tuotu: Kappale) {
    // Jos tuodulla kappaleella ei ole nimeä, säilytetään nykyinen nimi.
    editori.muuta { tuotu.copy(nimi = tuotu.nimi.ifEmpty { it.nimi }) }
    // Reads editori.kappale rather than tuotu, so the state starts from the song with the kept
    // name.
    editori.tila = Editori.aloitustila(editori.kappale)
}

/**
 * Ottaa tuodun kappaleen käyttöön, avaa huomautukset jos siinä on epävarmuuksia,
 * tallentaa kappaleen ja lopuksi siivoaa.
 */
private fun tallennaMuutos(
    editori: Editori,
    huomautuksetAuki: MutableState<Boolean>,
    tuotu: Kappale,
    siivoa: () -> Unit,
) {
    // The order matters: the song and state are set first, the remarks flag follows from the new
    // song, the save writes the new song, and siivoa runs last.
    editori.muuta { tuotu }
    editori.tila = Editori.aloitustila(tuotu)
    huomautuksetAuki.value = tuotu.epävarmuudet.isNotEmpty()
    editori.tallenna()
    siivoa()
}

/**
 * Ottaa tuodun kappaleen käyttöön ja avaa huomautukset, jos siinä on epävarmuuksia.
 */
private fun asetaTuotu(
    editori: Editori,
    huomautuksetAuki: MutableState<Boolean>,
    tuotu: Kappale,
) {
    // Same steps as tallennaMuutos without saving or a final callback.
    editori.muuta { tuotu }
    editori.tila = Editori.aloitustila(tuotu)
    huomautuksetAuki.value = tuotu.epävarmuudet.isNotEmpty()
}
