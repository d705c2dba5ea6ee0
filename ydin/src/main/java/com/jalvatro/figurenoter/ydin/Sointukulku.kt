package com.jalvatro.figurenoter.ydin

/**
 * Lukee pystyviivoin erotetut tahdit soinnuiksi; tahdin soinnut jaetaan
 * tasavälein tahtilajin mukaiselle tahdin kestolle.
 */
object Sointukulku {

    /** Tyhjän tahdin merkki. */
    const val tyhjäTahti = "-"

    /**
     * Pystyviiva erottaa tahdit ja välilyönti tahdin soinnut; tyhjä tahti
     * on '-'. Alun ja lopun tyhjät reunaosat siivotaan pois.
     *
     * @throws Syötevirhe jos jotakin sointumerkkiä ei tunnistettu
     */
    fun jäsennä(teksti: String, tahtilaji: Tahtilaji): List<List<Tahdinsointu>> {
        val siivottu = teksti.trim()
        if (siivottu.isEmpty()) return emptyList()
        val osat = siivottu.split("|").toMutableList()
        // Only one empty edge part is dropped at each end, so "| C | G |" gives two bars while "|"
        // still gives one empty bar.
        if (osat.size > 1 && osat.first().trim().isEmpty()) osat.removeAt(0)
        if (osat.size > 1 && osat.last().trim().isEmpty()) osat.removeAt(osat.size - 1)
        return osat.mapIndexed { i, osa ->
            val merkit = osa.erotaVälilyönneillä().filter { it != tyhjäTahti }
            merkit.mapIndexed { j, merkki ->
                val sointu = Sointu(merkki) ?: throw Syötevirhe(
                    "Tahdissa ${i + 1} on sointumerkki \"$merkki\", " +
                        "jota ei tunnistettu.",
                    "Kokeile esimerkiksi C, Am tai G7.",
                )
                // Multiplying before dividing keeps offsets proportional: with kesto 4 and two
                // chords they are 0 and 2.
                Tahdinsointu(j * tahtilaji.kesto / merkit.size, sointu)
            }
        }
    }
}
