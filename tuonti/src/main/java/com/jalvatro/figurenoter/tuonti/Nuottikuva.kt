/*
 * Sends a score image to a remote recognition service through the injected Yhteys, polls the job
 * until it is done, fails or runs out of time, and imports the returned MusicXML as a Kappale with
 * a recognition note added. Every request goes through lähetä, tarkista and jäsennä, which turn
 * connection errors, non-2xx statuses and unreadable bodies into Syötevirhe. The companion merges
 * text read from up to suurinSivumäärä page images (chords, syllables, verses) and applies it to a
 * piece, recording what changed. The clock and sleep function are injectable, so the polling loop
 * can run without real waiting.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Syötevirhe
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

public class Nuottikuva(
    public val palvelu: String,
    public val avain: String,
    private val yhteys: Yhteys,
    private val aikaraja: Duration = 600.seconds,
    private val kello: TimeSource = TimeSource.Monotonic,
    private val kyselyväli: Duration = 1.seconds,
    private val nuku: (Duration) -> Unit = ::nuku,
) {

    /**
     * Starts a job, then polls it until aikaraja runs out, reporting progress through vaihe;
     * returns on "valmis" and throws on "virhe" or on timeout.
     */
    public fun tunnista(
        tiedosto: ByteArray,
        mimeTyyppi: String?,
        nimi: String,
        vaihe: (Vaihe) -> Unit = {},
    ): Tunnistus {
        vaihe(Vaihe.lähetetään)
        val työ = aloita(tiedosto, mimeTyyppi, nimi)
        // The time limit starts only after the upload has returned, so upload time (up to the 120
        // s request limit) is not counted.
        val merkki = kello.markNow()
        while (merkki.elapsedNow() < aikaraja) {
            // The mark is taken before the request, so the poll interval includes the request
            // time: with a 1 s interval and a 300 ms request it sleeps 700 ms, and after a 1.2 s
            // request the delay is negative and it does not sleep.
            val kysymys = kello.markNow()
            val tila = kysy(työ)
            // Every state other than "valmis" or "virhe" counts as in progress, and missing
            // progress is reported as 0 percent.
            when (tila.tila) {
                "valmis" -> {
                    val xml = tila.musicxml
                        ?: throw Syötevirhe("Palvelu ei palauttanut nuotteja.", "Yritä uudelleen hetken päästä.")
                    val kappale = MusicXML.tuo(xml.encodeToByteArray(), Tuonti.siistiNimi(Tuonti.pudotaPääte(nimi)))
                    val epävarmuus = Epävarmuus(
                        null,
                        "Nuotit tunnistettiin kuvasta. Tunnistus ei ole koskaan täydellinen: vertaa kuvaan ja korjaa.",
                        Epävarmuus.Lähde.ai,
                    )
                    // The recognition note goes before any uncertainties the import produced, and
                    // the job id is returned so that the caller can later remove the job with
                    // poista.
                    return Tunnistus(
                        kappale = kappale.copy(epävarmuudet = listOf(epävarmuus) + kappale.epävarmuudet),
                        työ = työ,
                    )
                }
                "virhe" -> throw if (tila.viesti != null) {
                    Syötevirhe(tila.viesti, tila.ohje)
                } else {
                    Syötevirhe("Nuotteja ei voitu tunnistaa.")
                }
                else -> vaihe(Vaihe.tunnistetaan(tila.edistyminen ?: 0))
            }
            // Odotetaan kyselyvälin loppuun, jos kysely valmistui sitä nopeammin.
            val viive = kyselyväli - kysymys.elapsedNow()
            if (viive.isPositive()) this.nuku(viive)
        }
        // Reached only when the loop condition fails, so the last poll may have started just
        // before the limit.
        throw Syötevirhe("Tunnistus kesti liian kauan.", "Yritä uudelleen hetken päästä.")
    }

    public data class Tunnistus(val kappale: Kappale, val työ: String)

    public interface Yhteys {
        public fun lähetä(pyyntö: Pyyntö): Vastaus
    }

    public class Pyyntö(
        public val metodi: String,
        public val osoite: String,
        public val otsakkeet: Map<String, String>,
        public val runko: ByteArray? = null,
        public val aikaraja: Int = 60,
    )

    public class Vastaus(public val status: Int, public val runko: ByteArray)

    /**
     * Sends a DELETE for the job directly through yhteys, bypassing lähetä; it ignores the status
     * and swallows every exception, so it never throws.
     */
    public fun poista(työ: String) {
        try {
            yhteys.lähetä(Pyyntö("DELETE", osoite("omr", työ), mapOf("x-functions-key" to avain)))
        } catch (e: Exception) {
        }
    }

    /**
     * Parses both the polling body and error bodies in tarkista; only tila is required.
     */
    @Serializable
    public data class Tila(
        val tila: String,
        val edistyminen: Int? = null,
        val musicxml: String? = null,
        val viesti: String? = null,
        val ohje: String? = null,
    )

    @Serializable
    private data class Aloitus(val id: String)

    /**
     * Only trailing slashes of the base are trimmed and the parts are joined as they are, so base
     * "p/" with "omr" and "abc" gives "p/omr/abc".
     */
    private fun osoite(vararg osat: String): String =
        (listOf(palvelu.trimEnd('/')) + osat).joinToString("/")

    /**
     * Uploads the raw file bytes with a 120 s request limit, falling back to
     * application/octet-stream when the type is unknown, and returns the job id from the reply.
     */
    private fun aloita(tiedosto: ByteArray, mimeTyyppi: String?, nimi: String): String {
        val vastaus = lähetä(
            Pyyntö(
                metodi = "POST",
                osoite = osoite("omr"),
                otsakkeet = mapOf(
                    "Content-Type" to (mimeTyyppi ?: "application/octet-stream"),
                    "X-Tiedostonimi" to tiedostonimiOtsakkeeseen(nimi),
                    "x-functions-key" to avain,
                ),
                runko = tiedosto,
                aikaraja = 120,
            )
        )
        tarkista(vastaus)
        return jäsennä<Aloitus>(teksti(vastaus)).id
    }

    private fun kysy(työ: String): Tila {
        val vastaus = lähetä(
            Pyyntö("GET", osoite("omr", työ), mapOf("x-functions-key" to avain), aikaraja = 60)
        )
        tarkista(vastaus)
        return jäsennä<Tila>(teksti(vastaus))
    }

    /**
     * Any exception from the connection becomes the same connection error, and the original cause
     * is not kept.
     */
    private fun lähetä(pyyntö: Pyyntö): Vastaus = try {
        yhteys.lähetä(pyyntö)
    } catch (e: Exception) {
        throw Syötevirhe("Palveluun ei saatu yhteyttä.", "Tarkista verkkoyhteys ja yritä uudelleen.")
    }

    /**
     * A non-2xx reply is read as a Tila to surface the service's message; a body that does not
     * decode, or one without viesti, gives the generic failure.
     */
    private fun tarkista(vastaus: Vastaus) {
        if (vastaus.status in 200..299) return
        val tila = try {
            val palvelunvirheessä = vastaus.runko.decodeToString()
            json.decodeFromString<Tila>(palvelunvirheessä)
        } catch (e: Exception) {
            null
        }
        if (tila?.viesti != null) {
            throw Syötevirhe(tila.viesti, tila.ohje ?: "Yritä uudelleen hetken päästä.")
        }
        throw Syötevirhe("Nuottien tunnistus epäonnistui.", "Yritä uudelleen hetken päästä.")
    }

    /**
     * Reified so that decodeFromString can find the serializer for T; any decoding failure becomes
     * one "unexpected reply" error.
     */
    private inline fun <reified T : Any> jäsennä(teksti: String): T = try {
        json.decodeFromString<T>(teksti)
    } catch (e: Exception) {
        throw Syötevirhe("Palvelu vastasi odottamattomasti.", "Yritä uudelleen hetken päästä.")
    }

    private fun teksti(vastaus: Vastaus): String = vastaus.runko.decodeToString()

    public sealed interface Vaihe {
        public data object lähetetään : Vaihe
        public data class tunnistetaan(val prosenttia: Int) : Vaihe
    }

    public companion object {
        /**
         * Ignoring unknown keys lets service replies carry extra fields without breaking decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Pages beyond this count are dropped by the image-text helpers below.
         */
        public const val suurinSivumäärä: Int = 10

        // Otsakkeeseen kelpaavat vain ASCII-merkit.
        internal fun tiedostonimiOtsakkeeseen(nimi: String): String =
            nimi.filter { it.code < 128 }.take(120)

        /**
         * Each page's rows are shifted past the highest row collected so far: page 1 with rows 0
         * to 2 and page 2 with row 0 gives rows 0 to 3. A page with no chords or syllables adds no
         * rows, so the next page keeps the same offset.
         */
        public fun kuvanTekstit(sivut: List<Kuvanluku.Tulos>): Kuvanluku.Tulos {
            var yhteinen = Kuvanluku.Tulos()
            for (sivu in sivut) {
                // Kunkin sivun rivit numeroidaan edellisten sivujen rivien perään.
                val korkeimmat = yhteinen.soinnut.map { it.rivi } + yhteinen.tavut.map { it.rivi }
                val siirto = (korkeimmat.maxOrNull() ?: -1) + 1
                yhteinen = Kuvanluku.Tulos(
                    soinnut = yhteinen.soinnut + sivu.soinnut.map { it.copy(rivi = it.rivi + siirto) },
                    tavut = yhteinen.tavut + sivu.tavut.map { it.copy(rivi = it.rivi + siirto) },
                )
            }
            return yhteinen
        }

        /**
         * A page whose text recognition throws becomes an empty result, so it adds nothing and the
         * other pages still go through; the chord-row reader is optional and may return null.
         */
        public fun kuvanTekstit(
            sivut: List<ByteArray>,
            tunnistin: Tekstintunnistin,
            sointurivinlukija: ((ByteArray) -> Kuvanluku.Sointurivinlukija?)? = null,
        ): Kuvanluku.Tulos = kuvanTekstit(
            sivut.take(suurinSivumäärä).map { sivu ->
                val sanat = try {
                    tunnistin.sanat(sivu, false)
                } catch (e: Exception) {
                    return@map Kuvanluku.Tulos()
                }
                val rivit = sointurivinlukija?.invoke(sivu)
                Kuvanluku.lue(sanat, rivit)
            }
        )

        /**
         * Returns the filled-in piece with no new note when nothing was added or corrected;
         * otherwise it appends one note joining all messages and a closing request to check
         * against the image.
         */
        public fun täydennä(kappale: Kappale, kuvanTekstit: Kuvanluku.Tulos): Kappale {
            val (täydennetty, havainto) =
                Sointutäydennys.täydennä(kappale, kuvanTekstit.soinnut, kuvanTekstit.tavut)
            val hälytykset = buildList {
                // Removes duplicate bar numbers and sorts them, so [5, 3, 5] becomes "3, 5".
                fun luettelo(tahdit: List<Int>): String =
                    tahdit.toSet().sorted().joinToString(", ")

                if (havainto.lisätytSoinnut.isNotEmpty()) {
                    add("Kuvan tekstistä lisättiin soinnut tahteihin ${luettelo(havainto.lisätytSoinnut)}.")
                }
                if (havainto.korjatutSoinnut.isNotEmpty()) {
                    add("Kuvan tekstistä korjattiin soinnut tahteihin ${luettelo(havainto.korjatutSoinnut)}.")
                }
                if (havainto.tavuviivat > 0) {
                    add("Kuvan tekstistä lisättiin ${havainto.tavuviivat} tavuviivaa.")
                }
            }
            if (hälytykset.isEmpty()) return täydennetty
            val rengas = hälytykset + "Tarkista soinnut kuvaa vasten."
            val huomautus = Epävarmuus(
                null,
                rengas.joinToString(" "),
                Epävarmuus.Lähde.ai,
            )
            return täydennetty.copy(epävarmuudet = täydennetty.epävarmuudet + huomautus)
        }

        /**
         * The first verse found for each number wins, in page order, and the result is sorted by
         * verse number.
         */
        public fun lisäsäkeistöt(sivujenSanat: List<List<Tekstintunnistus.Sana>>): List<Säkeistöt.Säkeistö> {
            val löydetyt = LinkedHashMap<Int, Säkeistöt.Säkeistö>()
            for (sanat in sivujenSanat) {
                for (säkeistö in Säkeistöt.etsi(sanat)) {
                    löydetyt.putIfAbsent(säkeistö.numero, säkeistö)
                }
            }
            return löydetyt.values.sortedBy { it.numero }
        }

        /**
         * Pages whose text recognition throws are skipped, and the remaining pages are searched in
         * order.
         */
        public fun lisäsäkeistöt(
            sivut: List<ByteArray>,
            tunnistin: Tekstintunnistin,
        ): List<Säkeistöt.Säkeistö> = lisäsäkeistöt(
            sivut.take(suurinSivumäärä).mapNotNull { sivu ->
                try {
                    tunnistin.sanat(sivu, true)
                } catch (e: Exception) {
                    null
                }
            })
    }
}
