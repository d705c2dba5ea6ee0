package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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

import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.NauhoituksenHuomautukset
import com.jalvatro.figurenoter.sovellus.editori.Raitadialogit
import com.jalvatro.figurenoter.sovellus.editori.Transponointi
import com.jalvatro.figurenoter.sovellus.editori.Transponointivirheilmoitus
import com.jalvatro.figurenoter.sovellus.editori.käsitteleNäppäin
import com.jalvatro.figurenoter.sovellus.editori.nauhoitusnäppäin
import com.jalvatro.figurenoter.sovellus.esitys.EsitysNakyma
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.sovellus.piirto.Zoomaus
import com.jalvatro.figurenoter.sovellus.piirto.rememberNuottitekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.onTyhjä

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.accept
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.midi_keyboard
import lanrotix.sovellus.generated.resources.remarks
import lanrotix.sovellus.generated.resources.title
import lanrotix.sovellus.generated.resources.undo

import org.jetbrains.compose.resources.stringResource

@Composable
fun KappaleNakyma(kirjasto: Kappalekirjasto, polku: String, sulje: () -> Unit) {
    val alue = rememberCoroutineScope()
    // Keyed on polku, so another path builds a new Editori and every effect keyed on editori runs
    // again for it.
    val editori = remember(polku) { Editori(kirjasto, polku, alue) }
    // The path is removed from paivitetytPolut whenever this editor leaves composition, including
    // when a new polku replaces it.
    DisposableEffect(editori) { onDispose { paivitetytPolut.remove(editori.polku) } }
    var todellisetMidilaitteet by remember { mutableStateOf(Midi.kosketin.laitteet) }
    val midikosketin = stringResource(Res.string.midi_keyboard)
    // Kuvakaappauksissa näytetään kuviteltu kosketin todellisten laitteiden sijaan
    val midilaitteet = if (Kuvakaappaus.päällä) {
        listOf(Midilaite("kuvakaappaus", midikosketin))
    } else todellisetMidilaitteet
    DisposableEffect(editori) {
        // Attaching and detaching use the same midisyöte. A replaced editor is therefore detached
        // before the new one receives input, and the callback keeps the real device list current.
        Midi.kosketin.liitä(editori.midisyöte) { laitteet -> todellisetMidilaitteet = laitteet }
        onDispose { Midi.kosketin.irrota(editori.midisyöte) }
    }
    var midiAuki by remember { mutableStateOf(false) }
    // The editor's external listener is cleared when the editor leaves composition.
    DisposableEffect(editori) { onDispose { editori.ulkoisenPysyvanKuulija = null } }
    // Built from the real devices, not the screenshot list, so the pretend keyboard alone never
    // enables recording. Recording is also never offered while one is already running.
    val nauhoitettavissa = (todellisetMidilaitteet.isNotEmpty() || Nauhoitustesti.päällä) &&
        Lisenssit.sallii(Lukittava.midi) && editori.nauhoitus == null
    var nauhoitusAuki by remember { mutableStateOf(false) }
    var bluetoothAuki by remember { mutableStateOf(false) }
    val miditila = Asetukset.miditila
    val jakopiste = Asetukset.jakopiste
    val taso = Asetukset.ominaisuustaso
    // Runs on first composition and again whenever either setting changes, copying both into the
    // MIDI input.
    LaunchedEffect(miditila, jakopiste) {
        editori.midisyöte.tila = miditila
        editori.midisyöte.jakopiste = jakopiste
    }
    val kappale = editori.kappale
    // Zero means no scale is stored and the page fits its width. Ctrl+0 sets zero again.
    var tallennettu by remember { mutableFloatStateOf(0f) }
    var nipistys by remember { mutableFloatStateOf(1f) }
    var alueenLeveys by remember { mutableFloatStateOf(0f) }
    var otsikkoAuki by remember { mutableStateOf(false) }
    var pikanäppäimetAuki by remember { mutableStateOf(false) }
    var ohjeAuki by remember { mutableStateOf(false) }
    val ohjeenKieli = Ohje.kieli()
    // Nolla tarkoittaa, ettei mittakaavaa ole tallennettu: sovitetaan alueen leveyteen
    val perus = if (tallennettu == 0f) Zoomaus.sovita(paperinSisäleveys(alueenLeveys)) else tallennettu
    // The pinch factor applies on top of the stored base during a gesture. For example, base 1.2
    // and pinch 1.5 give rajaa(1.8). When the pinch ends, the clamped product becomes the stored
    // scale and nipistys returns to 1, so the view does not jump.
    val mittakaava = Zoomaus.rajaa(perus * nipistys)
    // Only the zoom factor is used; pan and rotation changes are ignored.
    val zoomaus = rememberTransformableState { muutos, _, _ ->
        nipistys *= muutos
    }
    val tekstit = rememberNuottitekstit()
    val fontti = nuottifontti()
    val sivunFokus = remember { FocusRequester() }
    val kirjaimet = sävelkirjaimet()
    var asetuksetAuki by remember { mutableStateOf(false) }
    var transponointivirhe by remember { mutableStateOf(false) }
    // Nauhoituksen aikana transponointi ei ole käytössä
    val transponointi: ((Int) -> Unit)? =
        if (editori.nauhoitus != null) null
        else { puolisävelaskeleet ->
            if (!editori.siirräKappaletta(puolisävelaskeleet)) transponointivirhe = true
        }
    var huomautuksetAuki by remember { mutableStateOf(false) }
    var tuontivalikko by remember { mutableStateOf(false) }
    var sointulappuAuki by remember { mutableStateOf(false) }
    // Tyhjälle kappaleelle tarjotaan sointulapun ottamista kuvasta, jos aloitus sitä pyysi
    LaunchedEffect(editori) {
        // Runs once per editor. The sticky-note photo is offered only for an empty song, and only
        // if the start action asked for it.
        if (editori.kappale.onTyhjä && Aloitustoiminto.otaSointulappuKuvasta()) {
            Lisenssit.vaadi(Lukittava.sointulappuKuvasta) { sointulappuAuki = true }
        }
    }
    var nuottikuvaAuki by remember { mutableStateOf(false) }
    var ääniAuki by remember { mutableStateOf(false) }
    var esitys by remember { mutableStateOf<Pair<Kappale, Int>?>(null) }
    var tuontivirhe by remember { mutableStateOf<Syötevirhe?>(null) }
    AsetusnäkymänEsto(
        editori.nauhoitus != null || otsikkoAuki || esitys != null || sointulappuAuki ||
            nuottikuvaAuki || ääniAuki || editori.tila.raitapyyntö != null
    )
    val raidanOletusnimi = raidanOletusnimet()
    val rummunNimi = rumpujenNimet()
    // Only Syötevirhe is caught and shown in a dialog. The import replaces the whole song, and
    // remarks open a dialog whose undo reverts it.
    val tuo = rememberTiedostonValitsin { tiedosto ->
        try {
            val uusi = tiedosto.lueKappale(raidanOletusnimi, rummunNimi)
            editori.muuta { uusi }
            if (uusi.huomautukset.isNotEmpty()) huomautuksetAuki = true
        } catch (virhe: Syötevirhe) {
            tuontivirhe = virhe
        }
    }
    var toisto by remember { mutableStateOf<Toisto?>(null) }
    var soiva by remember { mutableStateOf<SoivaPaikka?>(null) }

    fun soita() {
        // A new Toisto value restarts the position-tracking effect below.
        toisto = Ääni.soita(kappale, aloitustahti(editori))
    }

    // Clearing toisto cancels the tracking effect, and the playing marker is removed immediately.
    fun pysäytä() {
        Ääni.pysäytä()
        toisto = null
        soiva = null
    }

    // Seurataan soivaa kohtaa ruutu kerrallaan, kunnes toisto loppuu tai alkaa uudelleen
    LaunchedEffect(toisto) {
        val t = toisto ?: return@LaunchedEffect
        while (true) {
            // Suspends until the next frame, so the playing position is polled once per frame.
            withFrameNanos { }
            val hetki = Ääni.palaute.hetki(t.alku)
            // The loop ends when the playback time reaches the timeline's total duration or when a
            // newer playback has started, because toistokerta then differs from this one's.
            if (hetki >= t.aikajana.kokonaiskesto || Ääni.palaute.toistokerta != t.kerta) break
            soiva = t.aikajana.paikka(hetki)?.let { SoivaPaikka(it.tahti, it.indeksi) }
        }
        // Clearing toisto is safe here: a restart would have cancelled this effect before the loop
        // could end.
        toisto = null
        soiva = null
    }
    // Keyed on Unit, so this runs only when the whole view leaves composition. It stops any audio
    // still playing.
    DisposableEffect(Unit) { onDispose { if (toisto != null) Ääni.pysäytä() } }
    LaunchedEffect(Asetukset.äänipalaute) { Ääni.palaute.päällä = Asetukset.äänipalaute }
    // Fokus palautetaan sivulle aina, kun mikään muu näkymä ei sitä tarvitse
    LaunchedEffect(
        editori.tila.sanatMuokattavana, otsikkoAuki, pikanäppäimetAuki, ohjeAuki, esitys,
        editori.tila.raita, editori.tila.raitapyyntö, editori.nauhoitus, Asetusnäkymä.auki
    ) {
        // raita and nauhoitus are keys but not conditions, so a change in either asks for focus
        // again without ever blocking it.
        if (editori.tila.sanatMuokattavana == null && !otsikkoAuki && !pikanäppäimetAuki && !ohjeAuki &&
            esitys == null && editori.tila.raitapyyntö == null && !Asetusnäkymä.auki
        ) {
            // requestFocus throws if the requester is not attached yet, so a failure here is
            // ignored.
            runCatching { sivunFokus.requestFocus() }
        }
    }
    Row(Modifier.fillMaxSize()) {
        Scaffold(
            modifier = Modifier
                .weight(1f)
                .background(Brush.verticalGradient(listOf(Teema.pohjaYlä, Teema.pohjaAla)))
                .onPreviewKeyEvent { e ->
                    if (editori.nauhoitus != null) {
                        // While recording, every key goes to the recording handler with recording
                        // start disallowed, and its result decides whether the event is consumed.
                        nauhoitusnäppäin(editori, e, false) { }
                    } else if (!otsikkoAuki && esitys == null && !sointulappuAuki && !nuottikuvaAuki &&
                        !ääniAuki && editori.tila.raitapyyntö == null
                    ) {
                        // Shortcuts react only to key down with Ctrl or Meta, so they work with
                        // both Ctrl and Cmd.
                        if (e.type == KeyEventType.KeyDown && (e.isCtrlPressed || e.isMetaPressed)) {
                            val käsitelty = when (e.key) {
                                Key.Spacebar -> {
                                    if (toisto == null) soita() else pysäytä()
                                    true
                                }
                                // Playback is stopped before the presentation opens. The
                                // presentation gets a snapshot of the song and its starting bar.
                                Key.P -> if (e.isShiftPressed) {
                                    Lisenssit.vaadi(Lukittava.esitys) {
                                        if (toisto != null) pysäytä()
                                        esitys = kappale to aloitustahti(editori)
                                    }
                                    true
                                } else false
                                Key.T -> {
                                    var uusi = 0
                                    // uusi is read after muuta returns, which relies on muuta
                                    // running this lambda before returning. Otherwise uusi stays
                                    // 0.
                                    editori.muuta { k ->
                                        val valinta = editori.tila.valinta
                                        // A new bar is added relative to the selection's bar, or
                                        // the cursor's bar when nothing is selected.
                                        val tahti = if (valinta != null) valinta.tahti else editori.tila.kohdistin?.tahti
                                        val (lisätty, lisättyTahti) = k.lisääTahti(tahti)
                                        uusi = lisättyTahti
                                        lisätty
                                    }
                                    // On a chord sheet the editor moves to the newly added bar.
                                    if (kappale.laji == Kappalelaji.sointulehti) {
                                        editori.tila = editori.tila.copy(tahti = uusi)
                                    }
                                    true
                                }
                                Key.O -> if (Lisäominaisuus.tiedostotuonti.näkyvissä(taso)) {
                                    tuo()
                                    true
                                } else false
                                Key.Equals, Key.Plus, Key.NumPadAdd -> {
                                    // Zooming steps from the displayed base, so the first step
                                    // from a fitted page starts at the fitted scale, not at zero.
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
                                // Whatever the recording handler returns decides whether Ctrl+R is
                                // consumed.
                                Key.R -> nauhoitusnäppäin(editori, e, nauhoitettavissa) { nauhoitusAuki = true }
                                Key.L -> if (e.isShiftPressed &&
                                    (Lisäominaisuus.rivijako.näkyvissä(taso, kappale) || editori.tila.rivijakotila)
                                ) {
                                    vaihdaRivijako(editori)
                                    true
                                } else false
                                Key.I -> if (e.isAltPressed) {
                                    asetuksetAuki = !asetuksetAuki
                                    true
                                } else false
                                Key.DirectionUp, Key.DirectionDown -> {
                                    val suunta = Transponointi.suunta(e)
                                    if (suunta != null) {
                                        transponointi?.invoke(suunta)
                                        true
                                    } else false
                                }
                                else -> false
                            }
                            // Combinations not handled above fall through to F1 and the editor's
                            // own key handling instead of being consumed.
                            if (käsitelty) return@onPreviewKeyEvent true
                        }
                        // F1 opens help only when help exists in the current language.
                        if (e.type == KeyEventType.KeyDown && e.key == Key.F1 && ohjeenKieli != null) {
                            ohjeAuki = true
                            true
                        } else {
                            käsitteleNäppäin(editori, e, kirjaimet)
                        }
                    } else false
                }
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
        // The settings panel sits beside the page, which takes the remaining width through
        // weight(1f).
        if (asetuksetAuki) {
            KappaleenAsetukset(editori, { asetuksetAuki = false })
        }
    }
    if (transponointivirhe) {
        Transponointivirheilmoitus { transponointivirhe = false }
    }
    // Back closes an open presentation first. Otherwise it stops playback, saves and then closes
    // the view.
    Takaisin {
        if (esitys != null) {
            esitys = null
        } else {
            if (toisto != null) pysäytä()
            editori.tallenna()
            sulje()
        }
    }
    esitys?.let { (k, alku) ->
        EsitysNakyma(k, alku, { esitys = null })
    }
    tuontivirhe?.let { virhe ->
        AlertDialog(
            onDismissRequest = { tuontivirhe = null },
            confirmButton = {
                TextButton(onClick = { tuontivirhe = null }) { Text(stringResource(Res.string.accept)) }
            },
            title = { Text(virhe.otsikko) },
            text = { Text(virhe.viesti) }
        )
    }
    if (huomautuksetAuki) {
        // Undo in the remarks dialog reverts the change that produced the remarks, such as an
        // import.
        AlertDialog(
            onDismissRequest = { huomautuksetAuki = false },
            confirmButton = {
                TextButton(onClick = { huomautuksetAuki = false }) { Text(stringResource(Res.string.accept)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    editori.kumoa()
                    huomautuksetAuki = false
                }) { Text(stringResource(Res.string.undo)) }
            },
            title = { Text(stringResource(Res.string.remarks)) },
            text = { Text(kappale.huomautukset.joinToString("\n")) }
        )
    }
    Raitadialogit(editori)
    NauhoituksenHuomautukset(editori)
    if (pikanäppäimetAuki) {
        Pikanappaimet({ pikanäppäimetAuki = false }, kirjaimet, ohjeenKieli != null)
    }
    if (ohjeAuki && ohjeenKieli != null) {
        OhjeNakyma(ohjeenKieli) { ohjeAuki = false }
    }
    if (sointulappuAuki) {
        SointulappuNakyma(
            valmis = { uusi -> editori.muuta { uusi } },
            sulje = { sointulappuAuki = false }
        )
    }
    if (nuottikuvaAuki) {
        // valmis is called only after the new song is in the editor.
        NuottikuvaNakyma({ uusi, valmis ->
            editori.muuta { uusi }
            if (uusi.huomautukset.isNotEmpty()) huomautuksetAuki = true
            valmis()
        }, { nuottikuvaAuki = false })
    }
    if (ääniAuki) {
        AaniNakyma({ uusi ->
            editori.muuta { uusi }
            if (uusi.huomautukset.isNotEmpty()) huomautuksetAuki = true
        }, { ääniAuki = false })
    }
    if (otsikkoAuki) {
        // These fields are remembered inside the if, so they reset to the song's current values
        // every time the dialog opens.
        var nimi by remember { mutableStateOf(kappale.nimi) }
        var tekijä by remember { mutableStateOf(kappale.tekijä ?: "") }
        var sanoittaja by remember { mutableStateOf(kappale.sanoittaja ?: "") }
        AlertDialog(
            onDismissRequest = { otsikkoAuki = false },
            confirmButton = {
                TextButton(onClick = {
                    editori.muuta {
                        // A blank composer or lyricist is stored as null. The name is stored
                        // exactly as typed, even if empty.
                        it.copy(
                            nimi = nimi,
                            tekijä = tekijä.ifBlank { null },
                            sanoittaja = sanoittaja.ifBlank { null }
                        )
                    }
                    otsikkoAuki = false
                }) { Text(stringResource(Res.string.accept)) }
            },
            dismissButton = {
                TextButton(onClick = { otsikkoAuki = false }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(stringResource(Res.string.title)) },
            text = {
                Column {
                    OutlinedTextField(nimi, { nimi = it })
                    OutlinedTextField(tekijä, { tekijä = it })
                    OutlinedTextField(sanoittaja, { sanoittaja = it })
                }
            }
        )
    }
}
