/*
 * A Compose screen that plays a song in rows with a moving ball or in chord mode, with a practice
 * mode that listens to on-screen taps and an optional MIDI keyboard. The first overload builds an
 * Esitysohjain through esitysohjain and the shared Ääni.palaute player, then hands it to the
 * second overload. The second overload wraps the controller in an Esitys and renders from its
 * näyttö snapshot. Every command, whether from keys, buttons, the frame loop or input sources,
 * goes through esitys.tee. Effects write changed settings back to Asetukset, run the frame loop
 * only while playing, restart practice when its inputs change and own the input sources' lifetime.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.soitin.Midikosketin
import com.jalvatro.figurenoter.soitin.esitys.Esitysohjain
import com.jalvatro.figurenoter.soitin.esitys.Etenemislähde
import com.jalvatro.figurenoter.soitin.esitys.Karaokemitoitus
import com.jalvatro.figurenoter.soitin.esitys.Kelloeteneminen
import com.jalvatro.figurenoter.soitin.esitys.Koko
import com.jalvatro.figurenoter.soitin.esitys.KosketusSyötelähde
import com.jalvatro.figurenoter.soitin.esitys.MidiSyötelähde
import com.jalvatro.figurenoter.soitin.esitys.Odotettava
import com.jalvatro.figurenoter.soitin.esitys.Pallorytmi
import com.jalvatro.figurenoter.soitin.esitys.Rivinseuranta
import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.Midi
import com.jalvatro.figurenoter.sovellus.PaperinTeema
import com.jalvatro.figurenoter.sovellus.TahtejaRivilla
import com.jalvatro.figurenoter.sovellus.Ääni
import com.jalvatro.figurenoter.sovellus.Teema
import com.jalvatro.figurenoter.sovellus.editori.Koskettimisto
import com.jalvatro.figurenoter.sovellus.editori.näytettäväRaidanNimi
import com.jalvatro.figurenoter.sovellus.piirto.rememberNuottitekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.raitoja
import com.jalvatro.figurenoter.ydin.stemma
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import org.jetbrains.compose.resources.StringResource
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.both
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.melody

/**
 * Passed unchanged as the fourth argument to harjoittele each time practice is (re)started.
 */
private const val JAKOPISTE = 60

/**
 * Convenience entry point: the tempo falls back to the song's own tempo, then to the saved
 * setting, and the sound, MIDI and note callbacks are bound to the app-wide player and keyboard.
 */
@Composable
fun EsitysNakyma(
    kappale: Kappale,
    alkutahti: Int,
    sulje: () -> Unit,
    tempo: Double = kappale.tempo ?: Asetukset.tempo
) {
    // Keyed on kappale and alkutahti only, so a different tempo argument alone does not rebuild
    // the controller.
    val ohjain = remember(kappale, alkutahti) {
        esitysohjain(kappale, alkutahti, tempo, Kelloeteneminen(Ääni.palaute))
    }
    // The note lambdas are remembered so the same function instances are passed on every
    // recomposition.
    EsitysNakyma(
        ohjain = ohjain,
        kappale = kappale,
        soitin = Ääni.palaute,
        soitaSävel = remember { { midi: Int -> Ääni.palaute.soita(midi) } },
        kosketin = Midi.kosketin,
        sulje = sulje,
        painaSävel = remember { { midi: Int -> Ääni.palaute.painettu(midi) } },
        nostaSävel = remember { { midi: Int -> Ääni.palaute.nostettu(midi) } }
    )
}

/**
 * The ball follows notes for kuvionuotti songs and syllables for every other kind; the apply block
 * then seeds the count-in and accompaniment from Asetukset, so a new controller resumes the user's
 * last choices.
 */
fun esitysohjain(kappale: Kappale, alkutahti: Int, tempo: Double, lähde: Etenemislähde): Esitysohjain =
    Esitysohjain(
        kappale, alkutahti, tempo, lähde,
        if (kappale.laji == Kappalelaji.kuvionuotti) Pallorytmi.Seurattava.sävelet
        else Pallorytmi.Seurattava.tavut
    ).apply {
        // Esisyöttö ja säestys alkavat tallennetuista asetuksista
        esisyöttö = Asetukset.esisyöttö
        asetaSäestysvaihe(Asetukset.säestysvaihe)
        asetaSäestysrytmi(Asetukset.säestysrytmi)
    }

/** Esitysnäkymä: nuotit, ohjaimet ja harjoittelu. */
@Composable
fun EsitysNakyma(
    ohjain: Esitysohjain,
    kappale: Kappale,
    soitin: Toistolaite,
    soitaSävel: (Int) -> Unit,
    kosketin: Midikosketin?,
    sulje: () -> Unit,
    ohjaimetAina: Boolean = false,
    /** Käynnistys sointutilassa. */
    alussaSointutila: Boolean = false,
    /** Käynnistys harjoittelutilassa. */
    alussaHarjoittelu: Boolean = false,
    /** MIDI-koskettimen painallukset ja nostot. */
    painaSävel: ((Int) -> Unit)? = soitaSävel,
    nostaSävel: ((Int) -> Unit)? = {},
) {
    // A new controller yields a new Esitys wrapper; the same controller keeps the same one across
    // recompositions.
    val esitys = remember(ohjain) { Esitys(ohjain) }
    val näyttö = esitys.näyttö.value

    // Näytöllä muutetut asetukset tallennetaan
    LaunchedEffect(näyttö.esisyöttö) { Asetukset.esisyöttö = näyttö.esisyöttö }
    // Each effect also runs on first composition, writing the current value back once even if
    // nothing changed.
    LaunchedEffect(näyttö.säestysvaihe) { Asetukset.säestysvaihe = näyttö.säestysvaihe }
    LaunchedEffect(näyttö.säestysrytmi) { Asetukset.säestysrytmi = näyttö.säestysrytmi }
    val soi = näyttö.soi

    // Näytetään valitun raidan stemma
    val raita = näyttö.raita
    // Only the chosen track's part is measured and drawn; it is recomputed only when the song or
    // track changes.
    val näytettävä = remember(kappale, raita) { kappale.stemma(näyttö.raita) }
    val tekstit = rememberNuottitekstit()
    // Melody view and syllable lyrics are mutually exclusive: kuvionuotti songs get melody without
    // syllables, all others get chords with syllables.
    val näkymä = if (kappale.laji == Kappalelaji.kuvionuotti) Näkymä.melodia else Näkymä.soinnut
    val tavuilla = kappale.laji != Kappalelaji.kuvionuotti

    // Harjoittelun asetukset alkavat alusta, kun kappale vaihtuu
    var harjoittelu by remember(kappale) {
        // Practice starts off unless alussaHarjoittelu, expecting melody for kuvionuotti songs and
        // chords otherwise.
        mutableStateOf(
            Harjoitteluasetukset(
                päällä = alussaHarjoittelu,
                odotettava = if (kappale.laji == Kappalelaji.kuvionuotti) Odotettava.melodia
                else Odotettava.soinnut
            )
        )
    }
    var sointutila by remember { mutableStateOf(alussaSointutila) }
    // Kept as MutableState objects so the top-level helpers näytäOhjaimet and valvoToimintoja can
    // write them directly.
    val ohjaimetNäkyvissäTila = remember { mutableStateOf(true) }
    var ohjaimetNäkyvissä by ohjaimetNäkyvissäTila
    val viimeisinToimintoTila = remember { mutableStateOf(TimeSource.Monotonic.markNow()) }
    val viimeisinToiminto by viimeisinToimintoTila
    // Set from the measured layout during composition; siirryRivi does nothing while it is still
    // null.
    var asettelu by remember { mutableStateOf<Sivuasettelu?>(null) }
    val fokus = remember { FocusRequester() }

    val kosketus = remember { KosketusSyötelähde() }
    // Recreated when the keyboard changes; null when there is no keyboard, which skips the MIDI
    // branch below.
    val midisyöte = remember(kosketin) { kosketin?.let { MidiSyötelähde(it) } }

    fun näytäOhjaimet() = näytäOhjaimet(viimeisinToimintoTila, ohjaimetNäkyvissäTila)

    fun soitaTaiTauko() = soitaTaiTauko(esitys)

    fun siirryRivi(suunta: Int) {
        // The current row comes from the controller's bar, defaulting to row 0 when there is none.
        // The target is clamped so stepping past either end stays on the first or last row. For
        // example, with 5 rows on row 4, +1 gives 5, clamped to 4, which jumps back to the start
        // of that row.
        val a = asettelu ?: return
        val nykyinen = ohjain.tahti?.let { Rivinseuranta.rivi(it, a.rivijako) } ?: 0
        // maxOf keeps the range valid when there are no rows; getOrNull then returns null and the
        // move is skipped.
        val kohde = (nykyinen + suunta).coerceIn(0, maxOf(0, a.rivit.size - 1))
        val tahti = a.rivit.getOrNull(kohde)?.tahdit?.firstOrNull() ?: return
        esitys.tee { siirry(tahti.indeksi) }
    }

    /** Näppäinkomennot esityksen ohjaamiseen. */
    fun näppäin(tapahtuma: KeyEvent): Boolean {
        // Only key-down events are handled; any key-down, even an unhandled one, brings the
        // controls back.
        if (tapahtuma.type != KeyEventType.KeyDown) return false
        näytäOhjaimet()
        when (tapahtuma.key) {
            Key.Spacebar -> soitaTaiTauko()
            // With Meta or Ctrl, Left calls alusta; plain Left and Right move by one row.
            Key.DirectionLeft ->
                if (tapahtuma.isMetaPressed || tapahtuma.isCtrlPressed) esitys.tee { alusta() }
                else siirryRivi(-1)
            Key.DirectionRight -> siirryRivi(1)
            // Up and Down change the tempo in steps of 5.
            Key.DirectionUp -> esitys.tee { asetaTempo(tempo + 5) }
            Key.DirectionDown -> esitys.tee { asetaTempo(tempo - 5) }
            Key.Escape -> sulje()
            else -> return false
        }
        // Returning true consumes the key in the preview pass, so focused children never see it.
        return true
    }

    // Esitystä päivitetään joka framella soiton ajan
    LaunchedEffect(esitys, soi) {
        näytäOhjaimet()
        while (soi) {
            withFrameNanos { }
            esitys.tee { päivitä() }
            // ohjaimet piilotetaan kolmen sekunnin jälkeen vain, kun esitys soi
            if (!ohjaimetAina && ohjaimetNäkyvissä && esitys.näyttö.value.tila == Esitysohjain.Tila.soi &&
                viimeisinToiminto.elapsedNow() > 3.seconds
            ) ohjaimetNäkyvissä = false
        }
    }

    // Harjoittelu käynnistetään uudelleen, kun sen asetukset, säestys tai raita muuttuvat
    LaunchedEffect(
        harjoittelu.päällä, harjoittelu.odotettava, harjoittelu.taso,
        näyttö.säestysvaihe, näyttö.säestysrytmi, näyttö.raita,
    ) {
        // When practice is off but the controller is still practising, seuraa switches it back to
        // following; if neither holds, nothing is sent.
        when {
            harjoittelu.päällä -> esitys.tee {
                harjoittele(harjoittelu.odotettava, harjoittelu.taso, JAKOPISTE, soitin)
            }
            ohjain.harjoitellaan -> esitys.tee { seuraa(soitin) }
        }
    }

    // Installs the callbacks and starts the sources; EsitysNakymaDisposable supplies the cleanup
    // when esitys or midisyöte changes or the screen leaves.
    DisposableEffect(esitys, midisyöte) {
        kosketus.muuttui = { soivat ->
            esitys.tee { syöte(soivat, "kosketus") }
        }
        kosketus.käynnistä()

        if (midisyöte != null) {
            // Local to this effect run, so the held-note set starts empty whenever the effect is
            // restarted.
            var soineet: Set<Int> = emptySet()
            // Diffs held notes against the previous event: with {60, 64} before and {64, 67} now,
            // 67 is pressed and 60 released. A snapshot of the keys is then stored for the next
            // diff.
            midisyöte.muuttui = { soivat ->
                val nyt = soivat.sävelet.keys
                (nyt - soineet).forEach { painaSävel?.invoke(it) }
                (soineet - nyt).forEach { nostaSävel?.invoke(it) }
                soineet = nyt.toSet()
                esitys.tee { syöte(soivat, "midi") }
            }
            // The keyboard itself is started before the source that listens to it.
            kosketin?.käynnistä()
            midisyöte.käynnistä()
        }
        EsitysNakymaDisposable(ohjain, kosketus, midisyöte)
    }

    // Runs once so arrow keys and space work without first clicking the screen.
    LaunchedEffect(Unit) { fokus.requestFocus() }
    // Näyttö pidetään päällä soiton ajan
    PidäNäyttöHereillä(soi)

    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Teema.pohjaYlä, Teema.pohjaAla)))
            .onPreviewKeyEvent(::näppäin)
            .focusRequester(fokus)
            .focusable()
            // Mikä tahansa osoitintapahtuma tuo ohjaimet näkyviin
            .pointerInput(Unit) {
                // Any pointer activity refreshes the last-action time and shows the controls.
                awaitPointerEventScope { valvoToimintoja(viimeisinToimintoTila, ohjaimetNäkyvissäTila) }
            }
    ) {
        // Takes all height left over after the on-screen keyboard below.
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            val koko = Koko(maxWidth.value.toDouble(), maxHeight.value.toDouble())
            val tahtejaRivilla = TahtejaRivilla.nykyinen
            val tasaisetRivit = TahtejaRivilla.tasaisetNyt
            // Mittakaava ja asettelu lasketaan uudelleen vain koon, sisällön tai rivitysasetusten muuttuessa
            val mitoitus = remember(koko, näytettävä, tekstit, tahtejaRivilla, tasaisetRivit) {
                if (koko.leveys <= 0 || koko.korkeus <= 0) null else
                    (Karaokemitoitus.mittakaava(
                        koko, näytettävä, näkymä, tekstit.mitoitus, tahtejaRivilla, tasaisetRivit,
                    ).let { it to Karaokemitoitus.asettelu(koko, näytettävä, näkymä, it, tekstit.mitoitus, tahtejaRivilla, tasaisetRivit) })
            }.also { asettelu = it?.second }

            PaperinTeema {
                // Chord mode takes precedence; otherwise rows are drawn only once a layout exists.
                if (sointutila) {
                    Sointutila(ohjain.aikajana, näyttö, koko, tekstit)
                } else if (mitoitus != null) {
                    KaraokeRivit(
                        mitoitus.second, mitoitus.first,
                        koko, näyttö,
                        esitys.pallo,
                        ohjain.pallonKohteet,
                        tavuilla, tekstit,
                    ) { tahti ->
                        // tahtiin siirrytään vain, kun esitys ei soi
                        esitys.tee { if (tila != Esitysohjain.Tila.soi && tila != Esitysohjain.Tila.esisyöttö) siirry(tahti) }
                    }
                }
            }

            val laskuri = näyttö.laskuri
            // The count-in overlay is drawn on top, centred, whenever the controller reports a
            // counter.
            if (laskuri != null) Esisyotto(laskuri, koko, Modifier.align(Alignment.Center))

            // Slides by the panel's full height, appearing in 200 ms and leaving more slowly in
            // 400 ms.
            androidx.compose.animation.AnimatedVisibility(
                visible = ohjaimetNäkyvissä,
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                enter = slideInVertically(tween(200)) { it } + fadeIn(tween(200)),
                exit = slideOutVertically(tween(400)) { it } + fadeOut(tween(400)),
            ) {
                // A null sointuvalinta hides the chord-mode switch.
                val vaihtoehdot = odotettavat(kappale, näytettävä)
                // sointutilan valinta näytetään vain, jos kappaleessa on sointuvaihtoja
                val sointuvalinta = if (ohjain.aikajana.sointuvaihdot.isEmpty()) null else sointutila
                // Track selection is offered only for multi-track songs outside chord mode.
                val raidat = if (kappale.raitoja > 1 && !sointutila) {
                    (0 until kappale.raitoja).map { kappale.näytettäväRaidanNimi(it) }
                } else emptyList()
                Esitysohjaimet(
                    näyttö,
                    harjoittelu,
                    { harjoittelu = it },
                    vaihtoehdot,
                    sointuvalinta,
                    { sointutila = it },
                    remember(esitys) { SoitaTaiTaukoKutsu(esitys) },
                    { esitys.tee { alusta() } },
                    { t -> esitys.tee { asetaTempo(t) } },
                    { ä -> esitys.tee { asetaÄänet(ä) } },
                    { p -> esitys.tee { esisyöttö = p } },
                    { v -> esitys.tee { asetaSäestysvaihe(v) } },
                    { r -> esitys.tee { asetaSäestysrytmi(r) } },
                    sulje,
                    raidat,
                    { r -> esitys.tee { seuraaRaitaa(r) } },
                )
            }
        }
        // The keyboard appears only while practising with its koskettimisto option on.
        AnimatedVisibility(visible = harjoittelu.päällä && harjoittelu.koskettimisto) {
            Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
                Koskettimisto(
                    koskettimistonOktaavit(harjoittelu.odotettava, näyttö.raita, näytettävä),
                    150.dp,
                ) { midi ->
                    soitaSävel(midi)
                    // A tap sounds the note and then sends an immediate press and release, so the
                    // touch source reports a momentary note.
                    kosketus.paina(midi)
                    kosketus.päästä(midi)
                }
            }
        }
    }
}

/** Soittaa tai tauottaa esityksen. */
internal fun soitaTaiTauko(esitys: Esitys) {
    // Pressing during the count-in pauses, just as during playback.
    esitys.tee { if (tila != Esitysohjain.Tila.soi && tila != Esitysohjain.Tila.esisyöttö) soita() else tauko() }
}

/** Tuo ohjaimet näkyviin ja merkitsee käyttäjän viimeisimmän toiminnon hetken. */
internal fun näytäOhjaimet(
    viimeisinToiminto: MutableState<TimeSource.Monotonic.ValueTimeMark>,
    ohjaimetNäkyvissä: MutableState<Boolean>,
) {
    viimeisinToiminto.value = TimeSource.Monotonic.markNow()
    ohjaimetNäkyvissä.value = true
}

/** Koskettimistolla näytettävät oktaavit odotettavan ja raidan mukaan. */
fun koskettimistonOktaavit(odotettava: Odotettava, raita: Int, näytettävä: Kappale): List<Oktaavi> {
    // Non-melody practice always shows the two lower octaves, and melody on raita 0 or below shows
    // the middle pair. Otherwise the lowest written octave and the one above it are shown, capped
    // at kaksiviivainen and kolmiviivainen. If raaka finds no next octave, both entries can match,
    // and the set collapses them to one.
    if (odotettava != Odotettava.melodia) return listOf(Oktaavi.pieni, Oktaavi.yksiviivainen)
    if (raita <= 0) return listOf(Oktaavi.yksiviivainen, Oktaavi.kaksiviivainen)
    val sävelet = näytettävä.tahdit.flatMap { it.tapahtumat }.filterIsInstance<Sävel>()
    val alin = sävelet.minOfOrNull { it.oktaavi } ?: Oktaavi.pieni
    val ylempi = Oktaavi.raaka(alin.rawValue + 1) ?: alin
    // alin sävelen oktaavi ja sitä seuraava, enintään kaksi- ja kolmiviivainen
    return setOf(minOf(alin, Oktaavi.kaksiviivainen), minOf(ylempi, Oktaavi.kolmiviivainen)).sorted()
}

private fun odotettavat(kappale: Kappale, näytettävä: Kappale): List<Odotettava> {
    // Melody is looked for only in the shown part, while chords are looked for in the whole song;
    // if neither is found, melody is still offered.
    val melodia = näytettävä.tahdit.any { t -> t.tapahtumat.any { it is Sävel } }
    // soinnut katsotaan koko kappaleesta
    val soinnut = kappale.tahdit.any { it.soinnut.isNotEmpty() }
    return when {
        melodia && soinnut -> listOf(Odotettava.melodia, Odotettava.soinnut, Odotettava.molemmat)
        soinnut -> listOf(Odotettava.soinnut)
        else -> listOf(Odotettava.melodia)
    }
}

/**
 * Maps each practice target to its localised label resource.
 */
val Odotettava.nimi: StringResource get() = when (this) {
    Odotettava.melodia -> Res.string.melody
    Odotettava.soinnut -> Res.string.chords
    Odotettava.molemmat -> Res.string.both
}
