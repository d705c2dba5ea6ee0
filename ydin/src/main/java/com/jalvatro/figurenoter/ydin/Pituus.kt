package com.jalvatro.figurenoter.ydin

import kotlin.math.abs

/** Nuotin pituus — kesto plus mahdollinen pisteellisyys. */
data class Pituus(
    val kesto: Kesto,
    val pisteellinen: Boolean = false,
) {
    /** Pituuden leveys yksikköinä. */
    val leveys: Double get() = kesto.leveysYksikköinä(pisteellinen)

    /**
     * kaikki is sorted by width, and minBy keeps the first minimum, so on a tie lähin returns the
     * shorter length.
     */
    companion object {
        /** Pituudet, joiden leveys on enintään 4 yksikköä, lyhyimmästä pisimpään. */
        val kaikki: List<Pituus> = Kesto.entries
            .flatMap { listOf(Pituus(it), Pituus(it, true)) }
            .filter { it.leveys <= 4.0 }
            .sortedBy { it.leveys }

        /** Pituus, jonka leveys on lähimpänä annettua [leveys]-arvoa. */
        fun lähin(leveys: Double): Pituus = kaikki.minBy { abs(it.leveys - leveys) }
    }
}
