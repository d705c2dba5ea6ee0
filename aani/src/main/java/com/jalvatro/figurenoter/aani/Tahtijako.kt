/*
 * Groups per-beat chord estimates into bars, with an optional pickup made of the first siirto
 * beats followed by fixed-size bars, the last of which may be short. Each bar gets its majority
 * chord and, if requested, a second chord for its second half. A bar is also flagged as uncertain
 * when the mean confidence of its beats falls below epävarmuusraja. Finally, bars with no chord at
 * either end of the list are trimmed, while empty bars in between are kept.
 */
package com.jalvatro.figurenoter.aani

/**
 * Jakaa iskukohtaiset soinnut tahdeiksi ja valitsee kullekin tahdille enemmistösoinnun.
 */
object Tahtijako {

    /** Jos tahdin iskujen keskimääräinen varmuus jää tämän alle, tahti merkitään epävarmaksi. */
    const val epävarmuusraja = 0.6f

    /**
     * Jakaa iskusoinnut tahteihin. Ensimmäisenä tahtina on esilyönti ([siirto] iskua), sitä
     * seuraavat tahdit; soinnuttomat tahdit poistetaan alusta ja lopusta.
     */
    fun jaa(
        iskut: List<Sointuanalyysi.Iskusointu>,
        iskujaTahdissa: Int,
        siirto: Int,
        puolivälissä: Boolean,
    ): List<Tahtisoinnut> {
        require(iskujaTahdissa > 0)
        val tahdit = ArrayDeque<Tahtisoinnut>()
        // A negative siirto means there is no pickup, and a siirto larger than the list turns
        // every beat into the pickup.
        val alku = siirto.coerceAtLeast(0).coerceAtMost(iskut.size)
        if (alku > 0) tahdit.add(tahti(iskut.subList(0, alku), puolivälissä = false, kohotahti = true))
        var i = alku
        while (i < iskut.size) {
            val loppu = minOf(i + iskujaTahdissa, iskut.size)
            val osa = iskut.subList(i, loppu)
            // Only a full-length bar may be split at its middle, so a short final bar always keeps
            // a single chord.
            tahdit.add(tahti(osa, puolivälissä && osa.size == iskujaTahdissa, kohotahti = false))
            i += iskujaTahdissa
        }
        while (tahdit.firstOrNull()?.let { it.alku == null && it.puoliväli == null } == true) tahdit.removeFirst()
        // Soinnuttomat tahdit poistetaan myös lopusta.
        while (tahdit.lastOrNull()?.let { it.alku == null && it.puoliväli == null } == true) tahdit.removeLast()
        return tahdit.toList()
    }

    private fun tahti(osa: List<Sointuanalyysi.Iskusointu>, puolivälissä: Boolean, kohotahti: Boolean): Tahtisoinnut {
        // The mean confidence is computed here, and the coerceAtLeast(1) guard prevents division
        // by zero when the part is empty.
        val varmuus = osa.fold(0f) { s, x -> s + x.varmuus } / osa.size.coerceAtLeast(1)
        var alku = enemmistö(osa)
        var puoliväli: Sointupohja? = null
        if (puolivälissä) {
            // With 4 beats each half gets 2, and with 3 beats the first half gets 1 and the second
            // gets 2.
            val puoli = osa.size / 2
            alku = enemmistö(osa.subList(0, puoli))
            val toinen = enemmistö(osa.subList(puoli, osa.size))
            // If the first half has no chord, the second half's chord becomes the bar's start
            // chord, and puoliväli is set only when the two halves differ.
            if (alku == null) alku = toinen else if (toinen != alku) puoliväli = toinen
        }
        return Tahtisoinnut(alku, puoliväli, varmuus < epävarmuusraja, kohotahti)
    }

    internal fun enemmistö(osa: List<Sointuanalyysi.Iskusointu>): Sointupohja? {
        // Null counts as a chord here, so a mostly chordless bar yields null, and ties go to
        // whichever chord appears earliest.
        val määrät = osa.groupingBy { it.sointu }.eachCount()
        val paras = määrät.values.maxOrNull() ?: 0
        return osa.firstOrNull { määrät[it.sointu] == paras }?.sointu
    }
}
