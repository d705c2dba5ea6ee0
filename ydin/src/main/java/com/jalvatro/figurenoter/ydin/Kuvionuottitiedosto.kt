package com.jalvatro.figurenoter.ydin

import kotlin.math.max
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Versioitu tallennusformaatti tiedostopäätteellä `.figurenotes`.
 *
 *   v1 = raidaton kappale;
 *   v2 = kappale raitoineen (`Kappale.raidat`).
 *
 * Versio määräytyy kappaleen mukaan ([versio]): kappale ilman raitoja kirjoitetaan versiona 1.
 * Sekä lukija että [kirjoita] normalisoivat raidat.
 */
@Serializable
data class Kuvionuottitiedosto(
    val versio: Int,
    val kappale: Kappale,
    /** Sanat vapaana tekstinä. Null jätetään kirjoittamatta. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val sanateksti: String? = null,
) {
    /** Luo tiedoston normalisoidusta kappaleesta sen tarvitsemalla versiolla. */
    constructor(kappale: Kappale, sanateksti: String? = null) :
        this(Companion.versio(kappale.normalisoiRaidat()), kappale.normalisoiRaidat(), sanateksti)

    /** Tiedoston JSON-teksti tallennettavassa muodossa. */
    fun kirjoita(): String = json.encodeToString(
        serializer(),
        copy(
            versio = Companion.versio(kirjoitettava(kappale.normalisoiRaidat())),
            kappale = kirjoitettava(kappale.normalisoiRaidat()),
        ),
    )

    /** Ehdotettu tiedostonimi kappaleen nimestä ilman päätettä: vain kirjaimet, numerot, välit ja väliviivat, välit väliviivoiksi; tyhjästä "kappale". */
    val tiedostonimi: String
        get() {
            val sallitut = kappale.nimi.trim().filter { it.isLetterOrDigit() || it.isWhitespace() || it == '-' }
            // Example: " Oma  laulu! " becomes "Oma  laulu" after filtering, then "Oma-laulu". A
            // run of whitespace becomes one dash.
            val siivottu = sallitut.split(Regex("\\s+")).filter(String::isNotEmpty).joinToString("-")
            return siivottu.ifEmpty { "kappale" }
        }

    companion object {
        const val nykyinenVersio = 2

        /** Tiedostopääte ilman pistettä. */
        const val pääte = "figurenotes"

        /** Hyväksytyt päätteet lukijaa varten. */
        val luettavatPäätteet = listOf("figurenotes", "kuvionuotit", "kuvionuotit.json")

        /** Tiedostoformaatin JSON-asetukset; tyyppidiskriminaattorina `tyyppi`. */
        val json: Json = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
            // Nulls are written out explicitly. Only sanateksti is left out, through its own NEVER
            // rule.
            explicitNulls = true
            encodeDefaults = true
            // Unknown keys are skipped instead of failing the read.
            ignoreUnknownKeys = true
            // Existing files store type names under this key, so changing it stops them from
            // decoding.
            classDiscriminator = "tyyppi"
        }

        /**
         * Pienin formaattiversio, joka riittää kappaleelle: raidaton kappale kirjoitetaan
         * versiona 1, muuten versiona 2.
         */
        internal fun versio(kappale: Kappale): Int = if (kappale.raidat == null) 1 else nykyinenVersio

        /** Tallennettava muoto: tyhjä sanoittaja poistetaan ja kohotahti rajataan ei-negatiiviseksi. */
        private fun kirjoitettava(kappale: Kappale): Kappale = kappale.copy(
            sanoittaja = kappale.sanoittaja?.takeIf(String::isNotEmpty),
            kohotahti = max(0.0, kappale.kohotahti),
        )

        /**
         * Lukee tiedoston ja tarkistaa sen. Raidat normalisoidaan ([Kappale.normalisoiRaidat]).
         * Epäkelpo sisältö, liian uusi versio tai ristiriitaiset raidat: [Syötevirhe].
         */
        fun lue(teksti: String): Kuvionuottitiedosto {
            // Parsing as plain JSON first separates malformed text from well-formed JSON of the
            // wrong shape, so each gets its own message.
            try {
                json.parseToJsonElement(teksti)
            } catch (e: SerializationException) {
                throw Syötevirhe(
                    viesti = "Tiedosto ei ole kelvollista JSONia.",
                    ohje = "Valitse .kuvionuotit.json-tiedosto.",
                )
            }
            val tiedosto = try {
                json.decodeFromString(serializer(), teksti)
            } catch (e: Exception) {
                throw Syötevirhe(
                    viesti = "Tiedoston sisältö ei ole kuvionuottikappale.",
                    ohje = "Tarkista että valitsit tällä sovelluksella tallennetun tiedoston.",
                )
            }
            // Only versions newer than this build are rejected. Older versions are read as they
            // are.
            if (tiedosto.versio > nykyinenVersio) {
                throw Syötevirhe(
                    viesti = "Tiedosto on tallennettu uudemmalla versiolla (${tiedosto.versio}).",
                    ohje = "Päivitä sovellus, niin tiedosto aukeaa.",
                )
            }
            // Raidallisen kappaleen on oltava kuvionuotti, jossa on vähintään kaksi raitaa,
            // eikä yhdessäkään tahdissa saa olla enemmän lisäraitoja kuin raitoja on.
            val raidat = tiedosto.kappale.raidat
            if (raidat != null) {
                // A bar may have at most one extra-track entry fewer than there are tracks: three
                // tracks allow two. A missing list counts as zero.
                val liikaa = tiedosto.kappale.tahdit.any { (it.lisäraidat?.size ?: 0) > raidat.size - 1 }
                if (tiedosto.kappale.laji != Kappalelaji.kuvionuotti || raidat.size < 2 || liikaa) {
                    throw Syötevirhe(
                        viesti = "Tiedoston raidat ovat ristiriitaiset.",
                        ohje = "Tarkista että valitsit tällä sovelluksella tallennetun tiedoston.",
                    )
                }
            }
            // The pickup is clamped on read as well, so a stored negative value opens as 0.0.
            val normalisoitu = tiedosto.kappale.normalisoiRaidat().let {
                it.copy(kohotahti = max(0.0, it.kohotahti))
            }
            // The version is taken from the normalised song, not from the stored number.
            return tiedosto.copy(
                versio = versio(normalisoitu),
                kappale = normalisoitu,
            )
        }

        /**
         * Lukee tiedoston UTF-8-tavuista; virheelliset tavut korvataan eivätkä kaada purkua.
         */
        fun lue(tavut: ByteArray): Kuvionuottitiedosto = lue(tavut.decodeToString())
    }
}
