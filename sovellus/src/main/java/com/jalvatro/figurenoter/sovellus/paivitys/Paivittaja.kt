package com.jalvatro.figurenoter.sovellus.paivitys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.jalvatro.figurenoter.sovellus.Asetusvarasto
import com.jalvatro.figurenoter.sovellus.Jakelu
import com.jalvatro.figurenoter.sovellus.tulosteAikarajassa

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Itsepäivitys Windows-MSI-asennuksille: hakee päivityssyötteen, lataa uuden MSI:n,
 * varmentaa sen ja käynnistää asennuksen.
 *
 * Automaattinen tarkistus käynnistyksessä on asetuksen takana ja oletuksena päällä;
 * sitä tehdään korkeintaan kerran [VÄLI_MS]:n aikana.
 */
object Päivittäjä {
    /** Päivityssyötteen osoite. */
    val syöte = Jakelu.päivityssyöte(Jakelu.testi)

    /** Julkinen avain (base64), jolla ladatun MSI:n allekirjoitus tarkistetaan. */
    internal const val JULKINEN_AVAIN = "cDGNVO/wcmBuZhu7MF4BlT/JeDd1Kg5qcw124YaqrLk="

    /** Julkaisija, jota Authenticode-varmenteen aiheesta odotetaan. */
    private const val JULKAISIJA = "O=Example Software Ltd"

    private const val TARKISTETTU = "paivitys.tarkistettu"
    private const val OHITETTU = "paivitys.ohitettu"
    private const val AUTOMAATTINEN = "paivitys.automaattinen"

    /** Mistä virheestä kerrotaan, ei mitä se on teknisesti. */
    enum class Syy { tarkistus, lataus, varmennus, asennus }

    /** Vuorokausi millisekunteina: automaattisten tarkistusten vähimmäisväli. */
    private const val VÄLI_MS = 24 * 60 * 60 * 1000L

    /** Mitä asetukset näyttävät tarkistuksen yhteydessä. */
    sealed interface Tila {
        data object Lepo : Tila
        data object Tarkistetaan : Tila
        data object AjanTasalla : Tila
        data class Saatavilla(val julkaisu: Julkaisu) : Tila

        /** [osuus] on [0.0, 1.0], kun kokoa tiedetään; muutoin null (epämääräinen). */
        data class Ladataan(val julkaisu: Julkaisu, val osuus: Float?) : Tila

        data class Virhe(val syy: Syy) : Tila
    }

    var tila: Tila by mutableStateOf<Tila>(Tila.Lepo)
        private set

    /** Käynnissä oleva versio. Puuttuu, kun sovellusta ei ajeta jpackage-paketista. */
    val nykyinen: String? = System.getProperty("jpackage.app-version")?.takeIf { it.isNotBlank() }

    /** Onko päivittäjä käytössä: vain paketoidussa Windows-ajossa, ei Store-jakelussa. */
    var käytössä: Boolean =
        nykyinen != null &&
            (System.getProperty("os.name") ?: "").startsWith("Windows") &&
            !Jakelu.store
        internal set

    /** Mistä syöte haetaan; vaihdettavissa moduulin sisältä. */
    internal var syötteenHaku: (String) -> ByteArray = ::hae

    /**
     * SupervisorJob keeps one failed job from cancelling the scope; IO because network and process
     * calls block.
     */
    private val alue = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var työ: Job? = null

    /** Tarkistaako päivitykset käynnistyksessä vai vain pyydettäessä. Asetus. */
    var automaattinen by mutableStateOf(
        runCatching { Asetusvarasto.totuus(AUTOMAATTINEN) }.getOrNull() ?: true,
    )
        private set

    /** Odottaa käynnissä olevan tarkistuksen tai latauksen. */
    internal suspend fun odota() {
        työ?.join()
    }

    /** Asetuksen tallennuksen virhe ohitetaan. */
    fun asetaAutomaattinen(arvo: Boolean) {
        automaattinen = arvo
        // The new value applies for this session even if saving fails.
        runCatching { Asetusvarasto.aseta(AUTOMAATTINEN, arvo) }
    }

    /**
     * Käynnistyksen automaattinen tarkistus. Ei kerro tuloksesta mitään ääneen —
     * enintään kerran [VÄLI_MS]:ssä, eikä mitään, jos asetukset sanovat toisin.
     */
    fun tarkistaAutomaattisesti() {
        if (!käytössä || !automaattinen) return
        val edellinen = Asetusvarasto.luku(TARKISTETTU)?.toLong() ?: 0L
        // E.g. last check 23 h ago: 82,800,000 < 86,400,000, so nothing is done. A missing value
        // reads as 0, so the first launch always checks.
        if (System.currentTimeMillis() - edellinen < VÄLI_MS) return
        tarkista(käsin = false)
    }

    /**
     * Tarkistus. [käsin] kertoo, onko se käyttäjän pyytämä: silloin näytetään myös
     * "ajan tasalla" ja virheet, eikä ohitettua versiota jätetä tarjoamatta.
     */
    fun tarkista(käsin: Boolean = true) {
        // Checking and installing share one job, so neither starts while the other runs.
        if (!käytössä || työ?.isActive == true) return
        if (käsin) tila = Tila.Tarkistetaan
        työ = alue.launch {
            val tulos = try {
                val kaikki = Appcast.julkaisut(syötteenHaku(syöte))
                // Stored only after the feed has been fetched and parsed, so a failed check is
                // retried on the next launch.
                Asetusvarasto.aseta(TARKISTETTU, System.currentTimeMillis().toDouble())
                val uusin = Appcast.uusinUudempi(kaikki, nykyinen!!)
                when {
                    uusin == null -> if (käsin) Tila.AjanTasalla else Tila.Lepo
                    // A skipped version is hidden only from automatic checks; a manual check still
                    // offers it.
                    !käsin && uusin.versio == Asetusvarasto.teksti(OHITETTU) -> Tila.Lepo
                    else -> Tila.Saatavilla(uusin)
                }
            } catch (e: Exception) {
                // Virhe näytetään vain käsin pyydetyssä tarkistuksessa.
                if (käsin) Tila.Virhe(Syy.tarkistus) else Tila.Lepo
            }
            currentCoroutineContext().ensureActive()
            tila = tulos
        }
    }

    fun ohita(julkaisu: Julkaisu) {
        Asetusvarasto.aseta(OHITETTU, julkaisu.versio)
        tila = Tila.Lepo
    }

    /** Päivitysdialogin sulkeminen kesken tarkistuksen/latauksen. */
    fun sulje() {
        työ?.cancel()
        tila = Tila.Lepo
    }

    /**
     * Lataa julkaisun MSI:n, tarkistaa sen ja käynnistää asennuksen. [valmis] kutsutaan
     * vain, kun asennusohjelma on käynnistetty.
     */
    fun asenna(julkaisu: Julkaisu, valmis: () -> Unit) {
        if (työ?.isActive == true) return
        // Progress shows at zero before the connection is made.
        tila = Tila.Ladataan(julkaisu, 0f)
        työ = alue.launch {
            val tiedosto = File(System.getProperty("java.io.tmpdir"), "Figurenoter-${julkaisu.versio}.msi")
            try {
                lataa(julkaisu, tiedosto)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                tiedosto.delete()
                tila = Tila.Virhe(Syy.lataus)
                return@launch
            }
            tila = try {
                val kelpaa = Allekirjoitus.kelpaa(
                    tiedosto.readBytes(),
                    julkaisu.allekirjoitus,
                    JULKINEN_AVAIN,
                )
                // Both checks must pass: the signature over the bytes against the built-in key,
                // and Windows' own Authenticode status.
                if (!kelpaa || !authenticodeKelpaa(tiedosto)) {
                    tiedosto.delete()
                    Tila.Virhe(Syy.varmennus)
                } else {
                    // Asennusohjelma käynnistetään suoraan ilman komentotulkkia.
                    try {
                        // start() does not wait for msiexec. The file is kept because the
                        // installer reads it after this returns.
                        ProcessBuilder("msiexec", "/i", tiedosto.absolutePath).start()
                        valmis()
                        Tila.Lepo
                    } catch (e: IOException) {
                        Tila.Virhe(Syy.asennus)
                    }
                }
            } catch (e: Exception) {
                tiedosto.delete()
                Tila.Virhe(Syy.lataus)
            }
        }
    }

    /** Avaa HTTP-yhteyden aikakatkaisuineen. */
    private fun yhteys(osoite: String): HttpURLConnection {
        val yhteys = (URI(osoite).toURL().openConnection() as HttpURLConnection).apply {
            // Limits are per connect and per read, not for the whole transfer.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "Figurenoter/${nykyinen} (Windows)")
        }
        return yhteys
    }

    private fun hae(osoite: String): ByteArray {
        val yhteys = yhteys(osoite)
        try {
            if (yhteys.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${yhteys.responseCode}")
            }
            yhteys.inputStream.use { sisään -> return sisään.readBytes() }
        } finally {
            yhteys.disconnect()
        }
    }

    /** Lataa julkaisun [kohde]-tiedostoon ja päivittää latauksen etenemisen. */
    private suspend fun lataa(julkaisu: Julkaisu, kohde: File) {
        val yhteys = yhteys(julkaisu.osoite)
        try {
            if (yhteys.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${yhteys.responseCode}")
            }
            // Koko julkaisutiedoista tai vastauksen pituudesta; tuntematon, jos kumpikaan ei kerro.
            val koko = julkaisu.koko ?: yhteys.contentLengthLong.takeIf { it > 0L }
            var luettu = 0L
            yhteys.inputStream.use { sisään ->
                kohde.outputStream().use { ulos ->
                    val puskuri = ByteArray(64 * 1024)
                    while (true) {
                        currentCoroutineContext().ensureActive() // peruutus keskeyttää latauksen heti
                        val n = sisään.read(puskuri)
                        if (n < 0) break
                        ulos.write(puskuri, 0, n)
                        luettu += n
                        // E.g. 32 MiB read of 64 MiB gives 0.5; the clamp keeps it at 1 if more
                        // arrives than expected.
                        tila = Tila.Ladataan(julkaisu, koko?.let { (luettu.toFloat() / it).coerceIn(0f, 1f) })
                    }
                }
            }
            // Only a size from the feed is enforced; Content-Length is used for progress alone.
            if (julkaisu.koko != null && luettu != julkaisu.koko) {
                throw IOException("Koko ei täsmää")
            }
        } finally {
            yhteys.disconnect()
        }
    }

    /**
     * Onko MSI Windowsin hyväksymällä Authenticode-allekirjoituksella allekirjoitettu:
     * tila `Valid` ja varmenteen aiheessa [JULKAISIJA]. Kaikki virheet tulkitaan hylkäykseksi.
     */
    private fun authenticodeKelpaa(tiedosto: File): Boolean = runCatching {
        // The path goes inside a PowerShell single-quoted literal, where a quote is written as two
        // quotes; without doubling, a quote in the path would end the string.
        val polku = tiedosto.absolutePath.replace("'", "''")
        val prosessi = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
            "\$a = Get-AuthenticodeSignature -LiteralPath '$polku'; " +
                "\"\$(\$a.Status)|\$(\$a.SignerCertificate.Subject)\"",
        ).redirectErrorStream(true).start()
        val tulos = prosessi.tulosteAikarajassa(60)?.trim() ?: run {
            prosessi.destroy()
            return@runCatching false
        }
        // Tulos on viimeisellä rivillä; jaetaan vain ensimmäisestä erottimesta.
        val kentät = tulos.lines().last().split('|', limit = 2)
        // Status values contain no '|', so everything after the first separator belongs to the
        // subject.
        val tila = kentät[0]
        val aihe = kentät.getOrElse(1) { "" }
        // The subject is a comma-separated name such as "CN=…, O=…, C=…", so the organisation part
        // is matched as a substring, not by equality.
        tila == "Valid" && aihe.contains(JULKAISIJA)
    }.getOrDefault(false)
}
