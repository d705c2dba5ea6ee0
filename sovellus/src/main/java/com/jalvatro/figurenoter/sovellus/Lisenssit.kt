package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalvatro.figurenoter.lisenssi.Lisenssilähde
import com.jalvatro.figurenoter.lisenssi.Lisenssitila

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lisenssien tila asennetun [Lisenssilähde]-lähteen kautta.
 *
 * Lukitusta kysellään metodeilla [sallii] ja [vaadi]:
 *
 *     if (Lisenssit.sallii(Lukittava.midi)) { ... }
 *
 *     Lisenssit.vaadi(Lukittava.midi) { ... }
 */
object Lisenssit {
    private var lähde: Lisenssilähde? = null

    /** Ominaisuus, jonka avaamista pyydetään; [vaadi] asettaa sen, kun ominaisuus ei ole sallittu. */
    var pyydetty by mutableStateOf<Lukittava?>(null)

    var tila: Lisenssitila by mutableStateOf(Lisenssitila.EiAvainta)
        private set
    var peitettyAvain: String? by mutableStateOf(null)
        private set
    var sähköposti: String? by mutableStateOf(null)
        private set

    /**
     * Decided by Lisenssialusta with the flag, not by tila directly, so kaikkiAuki and
     * lisenssiAvaaKaiken can differ.
     */
    fun sallii(ominaisuus: Lukittava): Boolean = Lisenssialusta.sallii(ominaisuus.lippu)

    /** Tosi, kun kaikki [Lukittava]t ovat sallittuja. */
    val kaikkiAuki: Boolean get() = Lukittava.entries.all(::sallii)

    /** Tosi, kun lisenssin [tila] yksinään sallii kaikki [Lukittava]t. */
    val lisenssiAvaaKaiken: Boolean get() = Lukittava.entries.all { tila.sallii(it.lippu) }

    /** Suorita [toiminto], tai merkitse ominaisuus [pyydetty]ksi, jos se ei ole sallittu. */
    fun vaadi(ominaisuus: Lukittava, toiminto: () -> Unit) {
        if (sallii(ominaisuus)) toiminto() else pyydetty = ominaisuus
    }

    fun käynnistä(lähde: Lisenssilähde, alue: CoroutineScope, tarkista: Boolean = true) {
        // Stop the previous source's checks before replacing it, so an old source does not keep
        // checking alongside the new one.
        this.lähde?.lopetaTarkistukset()
        this.lähde = lähde
        // Copy the state right away so it matches the new source before its first change is
        // emitted.
        päivitä()
        alue.launch { lähde.muutokset().collect { päivitä() } }
        if (tarkista) lähde.aloitaTarkistukset(alue)
    }

    fun lopeta() {
        lähde?.lopetaTarkistukset()
        lähde = null
        // Back to the same values as before any source was started.
        tila = Lisenssitila.EiAvainta
        peitettyAvain = null
        sähköposti = null
    }

    /**
     * Without a source these calls do nothing, and päivitä returns early, leaving the state
     * unchanged.
     */
    suspend fun aktivoi(avain: String) { lähde?.aktivoi(avain); päivitä() }
    suspend fun aloitaKirjautuminen(sähköposti: String) { lähde?.aloitaKirjautuminen(sähköposti) }
    suspend fun kirjaudu(sähköposti: String, koodi: String) { lähde?.kirjaudu(sähköposti, koodi); päivitä() }
    suspend fun poistaAktivointi() { lähde?.poistaAktivointi(); päivitä() }

    internal fun päivitä() {
        // Before käynnistä or after lopeta there is no source, and the last values stay as they
        // are.
        val l = lähde ?: return
        tila = l.tila()
        peitettyAvain = l.peitettyAvain
        sähköposti = l.sähköposti
    }
}
