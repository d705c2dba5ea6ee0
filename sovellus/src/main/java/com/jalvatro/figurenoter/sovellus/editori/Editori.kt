/*
 * Holds the editing state of one piece read from the library at a path: an undo history of pieces,
 * the current editing state (panel, track, cursor, selection), the playback track choice and
 * recording state. Edits go through muuta or aseta, which push a history entry and keep the
 * playback tracks and selected track in step with track changes. They also fit the editing state
 * to the new piece and schedule a save. Saving is debounced, so several quick edits lead to a
 * single write once the 600 ms delay has passed. History, state, playback tracks and recording are
 * Compose state, so UI that reads them recomposes on change.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalvatro.figurenoter.sovellus.Asetukset
import com.jalvatro.figurenoter.sovellus.Kappalekirjasto
import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Historia
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Leveys
import com.jalvatro.figurenoter.ydin.Midisyöte
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sointukirjoitus
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.Toistoraidat
import com.jalvatro.figurenoter.ydin.asetaSanat
import com.jalvatro.figurenoter.ydin.lisääTahti
import com.jalvatro.figurenoter.ydin.loppu
import com.jalvatro.figurenoter.ydin.melodianJatko
import com.jalvatro.figurenoter.ydin.muokkaaRaitaa
import com.jalvatro.figurenoter.ydin.raitana
import com.jalvatro.figurenoter.ydin.sijoitaSointu
import com.jalvatro.figurenoter.ydin.sanat
import com.jalvatro.figurenoter.ydin.tavutetaankoSanat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Kappaleen muokkauksen tila: muokkaushistoria, valinnat ja viivästetty
 * tallennus kirjastoon.
 */
class Editori(
    private val kirjasto: Kappalekirjasto,
    val polku: String,
    private val alue: CoroutineScope,
) {

    /**
     * Last written copy of the file; tallenna compares against it so that an unchanged piece is
     * never rewritten.
     */
    private var tiedosto = kirjasto.lue(polku)

    /**
     * Only aseta and korvaa assign this, so every history change passes through the track and
     * state bookkeeping.
     */
    var historia by mutableStateOf(Historia(tiedosto.kappale))
        private set

    /**
     * Starts from aloitustila, so the opening panel depends on the piece's kind and content.
     */
    private var tilanArvo by mutableStateOf(aloitustila(tiedosto.kappale))

    /** Paneelin vaihtuessa keskeneräinen sointukirjoitus tyhjennetään. */
    var tila: Muokkaustila
        get() = tilanArvo
        set(uusi) {
            // The chord draft is replaced only when the panel really changes and the draft is
            // non-empty; otherwise the new state is stored as given.
            tilanArvo = if (uusi.paneeli != tilanArvo.paneeli && !uusi.sointukirjoitus.onTyhjä) {
                uusi.copy(sointukirjoitus = Sointukirjoitus())
            } else {
                uusi
            }
        }

    /** Toistettavien raitojen valinta. */
    var toistoraidat by mutableStateOf(Toistoraidat())

    /**
     * Pending debounced save; each new change cancels it and replaces it.
     */
    private var tallennus: Job? = null

    /** Käynnissä oleva nauhoitus; null, kun ei nauhoiteta. */
    var nauhoitus: Nauhoitus? by mutableStateOf(null)
        internal set

    /** Nauhoituksen epävarmuushuomautukset. */
    var nauhoituksenHuomautukset: List<Epävarmuus> by mutableStateOf(emptyList())

    /** Tahtiasettelut, joita soinnun sijoittelu käyttää. */
    var tahtiasettelut: List<Tahtiasettelu> = emptyList()

    /** Mitoitus, jota soinnun sijoittelu käyttää. */
    var mitoitus: Leveys = Leveys()

    val midisyöte = Midisyöte()

    internal var soinnunPaikka: Kohdistin? = null

    /**
     * Swaps the current history entry without adding one and without scheduling a save, unlike
     * aseta; kirjaaVeto later folds these swaps into one undo step.
     */
    fun korvaa(uusi: Kappale) {
        val vanha = kappale
        historia = historia.korvaa(uusi)
        seuraaRaitoja(vanha, uusi)
        tila = tila.sovita(uusi)
    }

    /**
     * Kirjaa koko vedon yhdeksi historian alkioksi, jolloin yksi kumoa
     * poistaa vedon kerralla.
     */
    fun kirjaaVeto(alku: Kappale) {
        val loppu = kappale
        // An unchanged drag leaves no empty undo step.
        if (loppu == alku) return
        // Restores the current entry to the state before the drag and then pushes the final piece,
        // so the intermediate korvaa results vanish from history.
        historia = historia.korvaa(alku)
        aseta(historia.lisää(loppu))
    }

    val kappale: Kappale
        get() = historia.nykyinen

    /** Kappale valitun raidan näkökulmasta. */
    val raidalla: Kappale
        get() = kappale.raitana(tila.raita)

    /** Asetuksista ja kappaleesta johdettu voimassa oleva sijoittelutapa. */
    val sijoittelutapa: Sijoittelutapa
        get() = Sointusijoittelu.voimassa(Asetukset.sijoittelutapa, Asetukset.ominaisuustaso, kappale)

    /**
     * Sijoittaa soinnun valittuun paikkaan ja päivittää paikkavalinnan.
     * Olemattoman tahdin paikka ohitetaan.
     */
    fun sijoitaSointu(sointu: Sointu, paikka: Paikkavalinta) {
        // A bar index outside the piece returns before any history change.
        if (paikka.tahti !in kappale.tahdit.indices) return
        val tapa = sijoittelutapa
        var valittu: Paikkavalinta? = null
        muuta { kappale ->
            val (uusi, seuraava) =
                kappale.sijoitaSointu(
                    sointu,
                    paikka.tahti,
                    paikka.sijoitus,
                ).valinta(
                    paikka,
                    tapa,
                    Asetukset.iskuruudukko,
                    tahtiasettelut,
                    mitoitus,
                )
            // muuta returns only the piece, so the next selection is carried out of the lambda
            // through this variable.
            valittu = seuraava
            uusi
        }
        // Set after muuta so that this selection overrides whatever tila.sovita chose inside
        // aseta.
        tila = tila.copy(valinta = valittu)
    }

    /** Sävelet-paneeliin siirryttäessä ilman kohdistinta kohdistin viedään melodian jatkoon. */
    fun vaihdaPaneeli(paneeli: Paneeli) {
        tila = tila.copy(
            paneeli = paneeli,
            kohdistin = if (paneeli == Paneeli.sävelet && tila.kohdistin == null) {
                // Without a cursor, entering the notes panel places it at the melody continuation
                // of the selected track.
                raidalla.melodianJatko
            } else {
                tila.kohdistin
            },
        )
    }

    fun muuta(muutos: (Kappale) -> Kappale) {
        aseta(historia.lisää(muutos(kappale)))
    }

    fun muutaRaitaa(muutos: (Kappale) -> Kappale) {
        val raita = tila.raita
        // muokkaaRaitaa expects a pair-returning lambda; Unit fills the second slot and .first
        // keeps only the piece.
        muuta { kappale -> kappale.muokkaaRaitaa(raita) { muutos(it) to Unit }.first }
    }

    fun muutaKohdistimella(muutos: (Kappale, Kohdistin) -> Pair<Kappale, Kohdistin>) {
        val raita = tila.raita
        // An existing cursor is used; otherwise editing starts at the melody continuation.
        val alku = tila.kohdistin ?: raidalla.melodianJatko
        val (uusi, kohdistin) =
            kappale.muokkaaRaitaa(raita) { muutos(it, alku) }
        // The history is pushed first so that the cursor set next is not replaced by tila.sovita.
        aseta(historia.lisää(uusi))
        tila = tila.copy(kohdistin = kohdistin)
    }

    /**
     * If the history returns the same instance, aseta changes nothing and schedules no save.
     */
    fun kumoa() = aseta(historia.kumoa())

    fun teeUudelleen() = aseta(historia.teeUudelleen())

    /** Kirjaa tahdin [i] sanat, jos ne muuttuivat; tavutus asetusten mukaan. */
    fun asetaSanat(i: Int, teksti: String) {
        // Out-of-range bars and unchanged text return early, so no redundant undo step is created.
        if (i !in kappale.tahdit.indices || teksti == kappale.sanat(i)) return
        // Hyphenation is applied only when both the setting and the piece's own check allow it.
        muuta { it.asetaSanat(teksti, i, Asetukset.tavutus && it.tavutetaankoSanat(teksti)) }
    }

    /** Siirtää sanojen muokkauksen tahtiin [i]; viimeisen tahdin jälkeen kappaletta jatketaan ensin. */
    fun siirry(i: Int) {
        // When i equals the bar count, a bar is appended as its own undo step so that i becomes
        // valid; larger indices are not extended.
        if (i == kappale.tahdit.size) muuta { it.lisääTahti().first }
        tila = tila.copy(sanatMuokattavana = i)
    }

    private fun aseta(uusi: Historia<Kappale>) {
        // The identity check lets undo or redo with no effect skip all updates.
        if (uusi === historia) return
        // The old piece is captured before assignment so that track changes can be compared.
        val vanha = kappale
        historia = uusi
        seuraaRaitoja(vanha, uusi.nykyinen)
        tila = tila.sovita(uusi.nykyinen)
        ajastaTallennus()
    }

    /** Mukauttaa toistoraidat raitojen muutokseen; kahden raidan vaihdossa valittu raita seuraa mukana. */
    private fun seuraaRaitoja(vanha: Kappale, uusi: Kappale) {
        // Equal track lists leave the playback choice and the selected track untouched.
        if (vanha.raidat == uusi.raidat) return
        val (sopeutetut, vaihto) = toistoraidat.mukauta(vanha.raidat, uusi.raidat)
        toistoraidat = sopeutetut
        vaihto?.let { (a, b) ->
            val r = tila.raita
            // For a swap (1, 2): selected track 1 becomes 2, 2 becomes 1, and any other track
            // stays put.
            tila = tila.copy(raita = if (r == a) b else if (r == b) a else r)
        }
    }

    private fun ajastaTallennus() {
        tallennus?.cancel()
        // Runs on Dispatchers.Default in the given scope; cancelling the previous job means only
        // the last change within 600 ms is written.
        tallennus = alue.launch(Dispatchers.Default) {
            delay(600)
            tallenna()
        }
    }

    fun tallenna() {
        // It can also be called directly, and it writes nothing when the stored file already holds
        // the current piece.
        if (tiedosto.kappale == kappale) return
        tiedosto = tiedosto.copy(kappale = kappale)
        kirjasto.tallenna(polku, tiedosto)
    }

    companion object {
        /** Kuvionuotti aukeaa sävelet-paneeliin, tyhjä kappale soinnut-paneeliin. */
        fun aloitustila(kappale: Kappale): Muokkaustila {
            // A piece counts as empty when it has no name, no event carries a syllable and no bar
            // has chords.
            val tyhjä = kappale.nimi.isEmpty() &&
                kappale.tahdit.all { it.tapahtumat.all { t -> t.tavu == null } && it.soinnut.isEmpty() }
            return when {
                kappale.laji == Kappalelaji.kuvionuotti ->
                    Muokkaustila(paneeli = Paneeli.sävelet, kohdistin = kappale.loppu)
                // An empty piece opens with a chord selection at bar 0, position 0.0.
                tyhjä -> Muokkaustila(paneeli = Paneeli.soinnut, valinta = Paikkavalinta(0, 0.0))
                else -> Muokkaustila()
            }
        }
    }
}
