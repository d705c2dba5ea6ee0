/*
 * Derives a license state from the record kept in the vault and keeps that record current through
 * the client. tila reads the record and clamps a future check time to now. When a public key is
 * given, it also requires a verified signed payload bound to this device and identity, then tests
 * status, grace window, expiry and trial end. The suspend methods that change the record share one
 * Mutex, run calls on Dispatchers.IO, write the vault and then signal on the shared flow so
 * listeners re-read tila.
 */
package com.jalvatro.figurenoter.lisenssi

import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Lisenssin lähde: hallitsee tallennettua lisenssiä ja johtaa siitä Lisenssitila:n.
 */
class Lisenssilähde(
    private val asiakas: Lisenssiasiakas,
    private val holvi: Lisenssiholvi,
    private val laite: Laite,
    private val julkinenAvain: ByteArray?,
    private val kello: () -> Instant = { Instant.now() },
    private val tarkistin: Ed25519Tarkistin = JavaEd25519,
) {
    // Serializes the suspend writers only; tila is guarded by @Synchronized, which is a separate
    // lock.
    private val lukko = Mutex()
    // With one extra buffer slot tryEmit never suspends; a signal that finds the buffer full is
    // lost, which is acceptable since each signal only means "read again".
    private val virta = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    // Kept so a new call to aloitaTarkistukset cancels the earlier loop instead of running two.
    private var tarkistaja: Job? = null

    /** Lähettää arvon aina, kun tallennettu lisenssi on voinut muuttua. */
    fun muutokset(): SharedFlow<Unit> = virta

    fun tila(): Lisenssitila = tila(kello())

    @Synchronized
    fun tila(nyt: Instant): Lisenssitila {
        val tallennettu = holvi.lue() ?: return Lisenssitila.EiAvainta
        // A check time in the future would stretch the grace window, so it is rewritten to now.
        // Example: stored day 10, now day 1, grace 7 days gives day 17 without the clamp and day 8
        // with it.
        val rajoitettu =
            if (tallennettu.tarkistettu > nyt) tallennettu.copy(tarkistettu = nyt)
                .also(holvi::tallenna) else tallennettu
        val v = rajoitettu.vastaus
        // An invalid response passes the server's message through.
        if (!v.voimassa) return Lisenssitila.EiVoimassa(v.virhe)

        // Kun julkinen avain on annettu, allekirjoitettu vastaus on pakollinen.
        var tila = v.tila
        var ominaisuudet = v.ominaisuudet
        var vanhenee = v.vanhenee
        // Käytettävissä viimeisestä tarkistuksesta offline-armonajan verran.
        var käytettävissä = rajoitettu.tarkistettu.plus(Duration.ofDays(v.offlineArmonaikaPäivinä.toLong()))
        // A missing content or signature, a failed check, another device or another identity all
        // give EiVoimassa(null). On success the signed fields replace the unsigned ones.
        if (julkinenAvain != null) {
            val sisältö = v.allekirjoitettu
            val allekirjoitus = v.allekirjoitus
            val allekirjoitettu = if (sisältö != null && allekirjoitus != null)
                Allekirjoitus.tarkista(sisältö, allekirjoitus, julkinenAvain, tarkistin) else null
            if (allekirjoitettu == null || allekirjoitettu.laite != laite.id ||
                !sama(allekirjoitettu, rajoitettu.tunnus)) {
                return Lisenssitila.EiVoimassa(null)
            }
            tila = allekirjoitettu.tila
            ominaisuudet = allekirjoitettu.ominaisuudet
            vanhenee = allekirjoitettu.vanhenee
            // The later bound wins. Example: checked day 0 with 7 days grace and voimassaAsti day
            // 30 gives usable until day 30.
            käytettävissä = maxOf(käytettävissä, allekirjoitettu.voimassaAsti)
        }

        // Only "active" and "trial" pass; other statuses keep the server's message.
        if (tila != "active" && tila != "trial") return Lisenssitila.EiVoimassa(v.virhe)
        if (nyt > käytettävissä) return Lisenssitila.EiVoimassa(null)
        // Expiring exactly at nyt already counts as expired.
        if (vanhenee != null && vanhenee <= nyt) return Lisenssitila.EiVoimassa(null)
        val päättyy = v.kokeiluPäättyy
        // Trial end is taken from the unsigned response even when a key is set.
        if (tila == "trial" && päättyy != null && päättyy <= nyt) return Lisenssitila.EiVoimassa(null)

        return Lisenssitila.Voimassa(ominaisuudet, vanhenee)
    }

    /** Tarkista nyt. Ei-lopulliset virheet nielaistaan — vanha tila säilyy. */
    suspend fun tarkistaNyt() {
        lukko.withLock {
            // A return inside withLock leaves the whole method, so this path and the ones below it
            // skip the signal.
            val tallennettu = holvi.lue() ?: return
            try {
                val vastaus = withContext(Dispatchers.IO) {
                    asiakas.tarkista(tallennettu.tunnus, laite)
                }
                // Älä korvaa, jos tunnus ehti vaihtua kesken tarkistuksen.
                if (holvi.lue()?.tunnus != tallennettu.tunnus) return
                holvi.tallenna(TallennettuLisenssi(tallennettu.tunnus, vastaus, kello()))
            } catch (virhe: Lisenssivirhe) {
                // EiLöydy on a login record wipes it, a final error stores an invalid record under
                // the same identity, and any other Lisenssivirhe leaves the record untouched but
                // still signals.
                if (holvi.lue()?.tunnus != tallennettu.tunnus) return
                if (virhe == Lisenssivirhe.EiLöydy && tallennettu.sähköposti != null) {
                    // Kirjautumista ei enää löydy: tallennettu kirjautuminen pyyhitään.
                    holvi.tallenna(null)
                } else if (virhe.onLopullinen) {
                    holvi.tallenna(
                        TallennettuLisenssi(
                            tallennettu.tunnus,
                            Lisenssivastaus(false, "invalid", virhe = virhe.viesti),
                            kello(),
                        ),
                    )
                } // Muut virheet nielaistaan — vanha tila säilyy.
            }
        }
        // Signals after any handled or successful check, since the state may have changed.
        virta.tryEmit(Unit)
    }

    /** Ajanmukainen tarkistusajastin. Tiheyden määrää palvelimen antama tarkistusväli. */
    fun aloitaTarkistukset(alue: CoroutineScope) {
        tarkistaja?.cancel()
        // The first pass checks at once, and later passes wait first. The interval is re-read each
        // round, so a new server value applies from the next wait.
        tarkistaja = alue.launch {
            var odota = false
            while (true) {
                if (odota) {
                    delay(Duration.ofHours(väliTunteina().toLong()).toMillis())
                    odota = false
                }
                if (!isActive) break
                tarkistaNyt()
                odota = true
            }
        }
    }

    fun lopetaTarkistukset() {
        tarkistaja?.cancel()
        tarkistaja = null
    }

    private fun väliTunteina(): Int {
        val v = holvi.lue()?.vastaus
        // A missing value means 4 hours. A value of 0 or less is raised to 1 hour.
        return maxOf(1, v?.tarkistusväliTunteina ?: 4)
    }

    /** Aktivoi avain; tallentaa koeajanjakson tai lisenssin. */
    suspend fun aktivoi(avain: String) {
        lukko.withLock {
            // The same normalized form is sent and stored, so later checks use it. A thrown error
            // leaves the vault unchanged and skips the signal.
            val normalisoitu = Lisenssiasiakas.normalisoi(avain)
            val vastaus = withContext(Dispatchers.IO) {
                asiakas.aktivoi(normalisoitu, laite)
            }
            holvi.tallenna(TallennettuLisenssi(normalisoitu, vastaus, kello()))
        }
        virta.tryEmit(Unit)
    }

    /** Vaihe 1: pyydä sähköpostiin kertakäyttöinen koodi. Ei tallenna tilaa. */
    suspend fun aloitaKirjautuminen(sähköposti: String) {
        // Takes no lock and writes nothing.
        withContext(Dispatchers.IO) { asiakas.aloitaKirjautuminen(sähköposti) }
    }

    /** Vaihe 2: vahvista koodilla; tallentaa kirjautumistunnuksen. */
    suspend fun kirjaudu(sähköposti: String, koodi: String) {
        lukko.withLock {
            val k = withContext(Dispatchers.IO) { asiakas.vahvista(sähköposti, koodi, laite) }
            holvi.tallenna(
                TallennettuLisenssi(
                    Tunnus.Kirjautuminen(k.token, k.sähköposti),
                    k.vastaus,
                    kello(),
                ),
            )
        }
        virta.tryEmit(Unit)
    }

    /** Poista laitteesta aktivointi ensin palvelimelta, sitten paikallisesti. */
    suspend fun poistaAktivointi() {
        lukko.withLock {
            val tallennettu = holvi.lue() ?: return
            try {
                withContext(Dispatchers.IO) {
                    asiakas.poistaAktivointi(tallennettu.tunnus, laite)
                }
            } catch (virhe: Lisenssivirhe) {
                // Avaimella aktivoitu lisenssi pyyhitään paikallisesti vain lopullisen virheen jälkeen.
                if (!virhe.onLopullinen && tallennettu.avain != null) throw virhe
            }
            holvi.tallenna(null)
        }
        virta.tryEmit(Unit)
    }

    // Reads the vault on each access.
    val peitettyAvain: String?
        get() = holvi.lue()?.avain?.let(::peitetty)

    val sähköposti: String?
        get() = holvi.lue()?.sähköposti

    companion object {
        /** Peittää avaimen keskiosat: kaksi ensimmäistä ja viimeinen osa näkyvät. */
        fun peitetty(avain: String): String {
            // Example: "ABCD-EFGH-IJKL-MNOP" becomes "ABCD-EFGH-••••-MNOP". A key with fewer than
            // four parts is returned as is.
            val osat = avain.split("-").toMutableList()
            if (osat.size < 4) return avain
            for (i in 2 until osat.size - 1) osat[i] = "•".repeat(osat[i].length)
            return osat.joinToString("-")
        }

        /**
         * Keys must match exactly. Emails are normalized on both sides, and a payload without an
         * email never matches.
         */
        internal fun sama(allekirjoitettu: AllekirjoitettuLisenssi, tunnus: Tunnus): Boolean = when (tunnus) {
            is Tunnus.Avain -> allekirjoitettu.avain == tunnus.avain
            is Tunnus.Kirjautuminen ->
                allekirjoitettu.sähköposti?.let { Lisenssiasiakas.normalisoiSähköposti(it) } ==
                    Lisenssiasiakas.normalisoiSähköposti(tunnus.sähköposti)
        }
    }
}
