package com.jalvatro.figurenoter.sovellus

import java.util.Properties

/**
 * Hakee nuottien tunnistuspalvelun asetukset ([Omr]) käynnistyksessä seuraavassa tärkeysjärjestyksessä
 * (ensimmäinen ei-tyhjä arvo voittaa):
 *
 *  1. **Ympäristömuuttujat** `OMR_PALVELU` ja `OMR_AVAIN`.
 *  2. **Sulautettu asetustiedosto** [resurssi] (`omr.properties`), avaimet `omr.palvelu` ja `omr.avain`.
 */
object OmrAsetukset {

    /** Sulautetun asetustiedoston resurssipolku. */
    const val resurssi = "/omr.properties"

    /**
     * Asettaa [Omr]-asetukset edellä kuvatussa järjestyksessä.
     * Palvelun oletusosoite jää voimaan, jos uutta ei löydy.
     */
    fun lataa() {
        val (palvelu, avain) = ratkaise(
            ympäristö = System.getenv(),
            sisäänrakennetut = sisäänrakennetut(),
        )
        if (palvelu != null) Omr.palvelu = palvelu
        // The key is always overwritten, even with null, which disables OMR. The address changes
        // only when a value is found.
        Omr.avain = avain
    }

    /**
     * Valitsee palvelun osoitteen ja avaimen annetuista lähteistä.
     * Kumpikin arvo otetaan ensin ympäristöstä, sitten `omr.properties`-tiedostosta.
     */
    fun ratkaise(
        ympäristö: Map<String, String?>,
        sisäänrakennetut: Properties,
    ): Pair<String?, String?> {
        // Each value is chosen on its own, so OMR_AVAIN from the environment can pair with
        // omr.palvelu from the file.
        fun arvo(muuttuja: String, avain: String): String? {
            // A blank variable counts as unset, so "  " falls through to the file.
            val ympäristoArvo = ympäristö[muuttuja]?.trim()?.ifEmpty { null }
            if (ympäristoArvo != null) return ympäristoArvo
            val sisäinen = sisäänrakennetut.getProperty(avain)?.trim()
            return sisäinen?.takeIf { it.isNotEmpty() }
        }
        val palvelu = arvo("OMR_PALVELU", "omr.palvelu")
        val avain = arvo("OMR_AVAIN", "omr.avain")
        return palvelu to avain
    }

    /** Lukee sulautetun asetustiedoston; puuttuva tai lukukelvoton tiedosto antaa tyhjät asetukset. */
    private fun sisäänrakennetut(): Properties {
        val properties = Properties()
        // Read and parse errors are ignored, and whatever was loaded is returned.
        try {
            OmrAsetukset::class.java.getResourceAsStream(resurssi)?.use { properties.load(it) }
        } catch (e: Exception) {
            // Jatketaan ilman sulautettuja asetuksia.
        }
        return properties
    }

}
