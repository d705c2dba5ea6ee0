package com.jalvatro.figurenoter.ydin

/**
 * Tavutus ja tekstimuoto.
 *
 * Teksti jaetaan välilyönneillä sanoiksi ja sanat viivoilla tavuiksi. Tavu jatkuu, jos sitä seuraa
 * saman sanan tavu tai jos sana päättyy viivaan.
 */
object Tavutus {

    fun jaa(teksti: String): List<Tavu> {
        val tavut = mutableListOf<Tavu>()
        for (sana in nfc(teksti).erotaVälilyönneillä()) {
            // A trailing dash marks the last syllable as continuing, so "lau-lu-" gives lau and
            // lu, both continuing.
            val päättyy = sana.endsWith("-")
            val osat = sana.split("-").filter { it.isNotEmpty() }
            for ((i, osa) in osat.withIndex()) {
                val jatkuu = i < osat.size - 1 || päättyy
                tavut += Tavu(osa, jatkuu)
            }
        }
        return tavut
    }

    /**
     * The final syllable gets no separator, so its trailing dash is dropped.
     */
    fun tekstiksi(tavut: List<Tavu>): String = tavut.mapIndexed { i, tavu ->
        if (i == tavut.size - 1) tavu.teksti else tavu.teksti + (if (tavu.jatkuu) "-" else " ")
    }.joinToString("")
}
