/*
 * Applies song-level settings through the editor and shows them in a side panel. The
 * Kappaleenasetukset setters compare the requested value with the editor's current song and return
 * early when they match, so only real changes reach editori.muuta as edits. The KappaleenAsetukset
 * composable builds option lists from the song and the feature level, and sends each selection to
 * those setters. A failed transposition sets a flag that shows an error dialog. Temporivi keeps a
 * local tempo that follows the song and is written back only after the presses pause.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Transponointivirheilmoitus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kappaleoletukset
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.Transponointivirhe
import com.jalvatro.figurenoter.ydin.asetaKohotahti
import com.jalvatro.figurenoter.ydin.asetaSoitin
import com.jalvatro.figurenoter.ydin.kohotahdinYksikkö
import com.jalvatro.figurenoter.ydin.kohotahtivaihtoehdot
import com.jalvatro.figurenoter.ydin.muutaKuvionuotiksi
import com.jalvatro.figurenoter.ydin.muutaSointulehdeksi
import com.jalvatro.figurenoter.ydin.nimi
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.raidanSoitin
import com.jalvatro.figurenoter.ydin.sävellajissa
import com.jalvatro.figurenoter.ydin.valittavat
import com.jalvatro.figurenoter.ydin.vaihdaTahtilaji
import com.jalvatro.figurenoter.ydin.voiMuuttaaSointulehdeksi
import com.jalvatro.figurenoter.ydin.Tempo
import kotlinx.coroutines.delay
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.close
import lanrotix.sovellus.generated.resources.instrument
import lanrotix.sovellus.generated.resources.kind_chord_sheet
import lanrotix.sovellus.generated.resources.kind_figurenotes
import lanrotix.sovellus.generated.resources.no_pickup
import lanrotix.sovellus.generated.resources.pickup_bar
import lanrotix.sovellus.generated.resources.save_as_defaults
import lanrotix.sovellus.generated.resources.song_kind
import lanrotix.sovellus.generated.resources.song_settings
import lanrotix.sovellus.generated.resources.time_signature
import org.jetbrains.compose.resources.stringResource
import kotlin.math.roundToInt

/**
 * Kappaleeseen liittyvien asetusten sovellustaso – tempo, tahtilaji, kohotahti, sävellaji,
 * laji ja soitin.
 *
 * Muutokset tehdään editorin kautta, eikä samaa arvoa kirjata uudeksi muokkaukseksi.
 */
object Kappaleenasetukset {
    /** Tempon säätöaskel. */
    const val tempoaskel = 4.0

    /** Kappaleen tempo, tai asetusten tempo, jos kappaleella ei ole omaa. */
    fun tempo(kappale: Kappale): Double = kappale.tempo ?: Asetukset.tempo

    /** Asettaa kappaleen tempon rajattuna. Samaa arvoa ei kirjata muokkaukseksi. */
    fun asetaTempo(
        editori: Editori,
        tempo: Double,
    ) {
        // The limited value is what gets compared, so a request that limits to the current tempo
        // records no edit.
        val uusi = Tempo.rajattu(tempo)
        if (editori.kappale.tempo == uusi) return
        editori.muuta { it.copy(tempo = uusi) }
    }

    /**
     * Vaihtaa kappaleen tahtilajin (ks. [vaihdaTahtilaji]). Samaa tahtilajia ei kirjata muokkaukseksi.
     */
    fun asetaTahtilaji(
        editori: Editori,
        tahtilaji: Tahtilaji,
    ) {
        if (editori.kappale.tahtilaji == tahtilaji) return
        editori.muuta { it.vaihdaTahtilaji(tahtilaji) }
    }

    /** Asettaa kohotahdin pituuden. */
    fun asetaKohotahti(
        editori: Editori,
        pituus: Double,
    ) {
        if (editori.kappale.kohotahti == pituus) return
        editori.muuta { it.asetaKohotahti(pituus) }
    }

    /**
     * Transponoi kappaleen annettuun sävellajiin. Palauttaa false, jos transponointi ei onnistu.
     */
    fun asetaSävellaji(
        editori: Editori,
        sävellaji: Sävellaji,
    ): Boolean {
        // An unchanged key counts as success, so the caller shows no error and no edit is
        // recorded.
        if (editori.kappale.sävellaji == sävellaji) return true
        // The transposed song is built before editori.muuta, so when sävellajissa throws
        // Transponointivirhe the song stays untouched and the caller gets false.
        val uusi = try {
            editori.kappale.sävellajissa(sävellaji)
        } catch (e: Transponointivirhe) {
            return false
        }
        // The lambda ignores its argument and installs the song computed above.
        editori.muuta { uusi }
        return true
    }

    /**
     * Vaihtaa kappaleen lajin. Sointulehdeksi muutetaan vain, jos kappale sen sallii.
     */
    fun asetaLaji(editori: Editori, laji: Kappalelaji) {
        if (editori.kappale.laji == laji) return
        // A refused chord-sheet change returns silently, unlike asetaSävellaji, which reports
        // failure with false.
        if (laji == Kappalelaji.sointulehti && !editori.kappale.voiMuuttaaSointulehdeksi) return
        // Any kind other than sointulehti converts the song back with muutaKuvionuotiksi.
        editori.muuta { if (laji == Kappalelaji.sointulehti) it.muutaSointulehdeksi() else it.muutaKuvionuotiksi() }
    }

    /** Asettaa ensimmäisen raidan soittimen. */
    fun asetaSoitin(editori: Editori, soitin: Soitin) {
        // Only track 0 is read and changed; other tracks keep their instruments.
        if (editori.kappale.raidanSoitin(0) == soitin) return
        editori.muuta { it.asetaSoitin(0, soitin) }
    }

    /**
     * Tallentaa kappaleen asetukset oletuksiksi seuraaviin uusiin kappaleisiin.
     */
    fun tallennaOletuksiksi(kappale: Kappale) {
        // The app-wide Asetukset.tempo is passed with the song, not tempo(kappale), so the song's
        // own tempo and the global one both reach Kappaleoletukset.
        Uudetkappaleet.tallenna(Kappaleoletukset(kappale, Asetukset.tempo))
    }

    // Kohotahdin nimi murtolukuna tahtilajin kohotahtiyksikön mukaan.
    fun kohotahdinNimi(
        pituus: Double,
        tahtilaji: Tahtilaji,
    ): String {
        val yksikkö = tahtilaji.kohotahdinYksikkö
        // Both numbers are counted in the unit and rounded. With a unit of 0.5 and a length of
        // 1.0, this gives 1.0/0.5 = 2 and 4/0.5 = 8, so "2/8".
        return "${(pituus / yksikkö).roundToInt()}/${(4 / yksikkö).roundToInt()}"
    }

    // Valittavat tahtilajit; kappaleen oma tahtilaji lisätään loppuun, jos se ei ole valittavien joukossa.
    fun tahtilajit(
        kappale: Kappale,
        taso: Ominaisuustaso = Asetukset.ominaisuustaso,
    ): List<Tahtilaji> = Tahtilaji.valittavat(taso, kappale.tahtilaji) +
        listOfNotNull(kappale.tahtilaji.takeUnless { it in Tahtilaji.valittavat })
}

/**
 * Kappaleen asetuspaneeli sivun vieressä: tempo, tahtilaji, kohotahti, sävellaji, laji ja soitin
 * sekä asetusten tallennus uusien kappaleiden oletuksiksi. Muutokset tehdään [Kappaleenasetukset]in kautta.
 */
@Composable
fun KappaleenAsetukset(editori: Editori, sulje: () -> Unit) {
    // The song is read once here, so every row below shows the same snapshot of it.
    val kappale = editori.kappale
    val taso = Asetukset.ominaisuustaso
    // This flag is set only when asetaSävellaji returns false, and the dialog's dismiss callback
    // clears it. remember keeps it across recompositions.
    var transponointivirhe by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.width(300.dp).fillMaxHeight().testTag("kappaleenAsetukset"),
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(Res.string.song_settings), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClick = sulje, modifier = Modifier.testTag("kappaleenAsetukset.sulje")) {
                    Icon(Icons.Filled.Close, stringResource(Res.string.close))
                }
            }
            Temporivi(editori, kappale)
            // Through Kappaleenasetukset.tahtilajit, the song's own time signature is listed even
            // when the level would not offer it.
            Vaihtoehdot(
                stringResource(Res.string.time_signature),
                Kappaleenasetukset.tahtilajit(kappale, taso).map { it to it.nimi },
                kappale.tahtilaji, "kappaleenAsetukset.tahtilaji", avain = { it.nimi },
            ) { Kappaleenasetukset.asetaTahtilaji(editori, it) }
            // The pickup is offered where the level shows it or the song already has one.
            if (näkyvissä(Lisäominaisuus.kohotahti, taso, kappale)) {
                // The value 0.0 is paired with the no-pickup label and listed first. The other
                // lengths come from the time signature and are labelled as fractions by
                // kohotahdinNimi.
                Vaihtoehdot(
                    stringResource(Res.string.pickup_bar),
                    listOf(0.0 to stringResource(Res.string.no_pickup)) + kappale.tahtilaji.kohotahtivaihtoehdot.map {
                        it to Kappaleenasetukset.kohotahdinNimi(it, kappale.tahtilaji)
                    },
                    kappale.kohotahti, "kappaleenAsetukset.kohotahti", avain = { it.toString() },
                ) { Kappaleenasetukset.asetaKohotahti(editori, it) }
            }
            Sävellajivalinta(kappale.sävellaji, "kappaleenAsetukset.savellaji") {
                // Only a failed transposition sets the flag; a successful or unchanged key leaves
                // it as it is.
                if (!Kappaleenasetukset.asetaSävellaji(editori, it)) transponointivirhe = true
            }
            Vaihtoehdot(
                stringResource(Res.string.song_kind),
                listOf(
                    Kappalelaji.kuvionuotti to stringResource(Res.string.kind_figurenotes),
                    Kappalelaji.sointulehti to stringResource(Res.string.kind_chord_sheet),
                ),
                kappale.laji, "kappaleenAsetukset.laji", avain = { it.name },
            ) { Kappaleenasetukset.asetaLaji(editori, it) }
            // Every Soitin entry is offered, with its name passed through käännä.
            Vaihtoehdot(
                stringResource(Res.string.instrument),
                Soitin.entries.map { it to käännä(it.nimi) },
                kappale.raidanSoitin(0), "kappaleenAsetukset.soitin", avain = { it.name },
            ) { Kappaleenasetukset.asetaSoitin(editori, it) }
            // This saves the kappale captured in this composition, the same snapshot the panel
            // shows.
            TextButton(
                onClick = { Kappaleenasetukset.tallennaOletuksiksi(kappale) },
                modifier = Modifier.testTag("kappaleenAsetukset.oletuksiksi"),
            ) { Text(stringResource(Res.string.save_as_defaults)) }
        }
    }
    // The error dialog is composed after the Surface, not inside the scrolling column.
    if (transponointivirhe) {
        Transponointivirheilmoitus { transponointivirhe = false }
    }
}

/** Tempo miinus- ja pluspainikkeilla; askeleet kirjataan kappaleeseen yhtenä muokkauksena. */
@Composable
private fun Temporivi(editori: Editori, kappale: Kappale) {
    // This holds the song's effective tempo, including the Asetukset fallback, and is refreshed on
    // each recomposition.
    val tallennettu = rememberUpdatedState(Kappaleenasetukset.tempo(kappale))
    // The buttons change this local value. It is set once from the song and afterwards kept in
    // step by the first effect below.
    val nykyinen = remember { mutableStateOf(tallennettu.value) }
    // Holding the lambda in updated state lets the delayed effect call the latest one without
    // restarting.
    val kirjaa = rememberUpdatedState<(Double) -> Unit> { Kappaleenasetukset.asetaTempo(editori, it) }
    // Undo or any other change of the song's tempo shows here too.
    LaunchedEffect(tallennettu.value) { nykyinen.value = tallennettu.value }
    // Steps are written into the song once they pause, so a run of presses is one undo step. A
    // step still waiting when the panel closes is written then.
    LaunchedEffect(nykyinen.value) {
        // Each new value cancels and restarts this effect, so only the last value of a burst
        // outlives the delay. Pressing from 120 to 124 to 128, each within 600 ms, records one
        // edit, to 128.
        delay(600)
        // After the write, the sync effect copies the song's tempo back and the values match, so
        // no second write follows.
        if (nykyinen.value != tallennettu.value) kirjaa.value(nykyinen.value)
    }
    // Keyed on Unit, so it is set up once when the row enters composition, and its disposal runs
    // when the row leaves.
    DisposableEffect(Unit) { KappaleenAsetuksetVapautus(nykyinen, tallennettu, kirjaa) }
    // The picker changes only local state; nothing reaches the editor until the delay above
    // passes.
    Tempovalinta(nykyinen.value, "kappaleenAsetukset.tempo") { nykyinen.value = it }
}
