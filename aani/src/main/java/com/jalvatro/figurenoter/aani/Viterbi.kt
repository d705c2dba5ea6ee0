package com.jalvatro.figurenoter.aani

import kotlin.math.ln
import kotlin.math.max

/**
 * Logaritminen Viterbi-dekoodaus: paras tilajono havaintojen logaritmisista
 * uskottavuuksista.
 *
 * [pysyminen] on todennäköisyys pysyä samassa tilassa; loput jaetaan tasan
 * muille tiloille. Tilanvaihto vaatii siis havainnoilta selvän syyn.
 *
 * Toteutus on iteratiivinen, joten pitkätkään havaintojonot eivät kasvata pinoa.
 */
internal data class Viterbi(val pysyminen: Double = 0.8) {

    /**
     * Palauttaa parhaan tilajonon havaintojen logaritmeista.
     * Tyhjillä havainnoilla palautetaan tyhjä polku.
     */
    fun polku(havainnot: List<List<Double>>): List<Int> {
        val ensimmäinen = havainnot.firstOrNull() ?: return emptyList()
        val tiloja = ensimmäinen.size
        // Staying must beat switching to any single other state. With 4 states, pysyminen has to
        // exceed 0.25. This also makes pysy larger than vaihda, which the single-source shortcut
        // below depends on.
        require(pysyminen > 1.0 / max(2, tiloja)) { "`pysyminen` must exceed uniform switching" }
        val pysy = ln(pysyminen)
        // max(1, …) avoids dividing by zero when there is one state. Example: 0.8 with 3 states
        // gives ln(0.2 / 2) = ln(0.1).
        val vaihda = ln((1.0 - pysyminen) / max(1, tiloja - 1))

        var pisteet = ensimmäinen.toDoubleArray()
        // paluut[i][s]: mistä edellisestä tilasta tilaan s tullaan hetkellä i+1
        val paluut = ArrayList<IntArray>()

        for (havainto in havainnot.drop(1)) {
            // paras lähtötila vaihdolle haetaan kerran, ei joka tilalle erikseen
            val paras = suurimmanIndeksi(pisteet)

            val uudet = DoubleArray(tiloja)
            val linkit = IntArray(tiloja)
            for (s in 0 until tiloja) {
                val jää = pisteet[s] + pysy
                // Every switch costs the same, so the best switch source is always the best
                // previous state. When paras == s, staying already wins because pysy > vaihda.
                val tule = pisteet[paras] + vaihda
                // On a tie, staying wins.
                if (jää >= tule) {
                    uudet[s] = jää
                    linkit[s] = s
                } else {
                    uudet[s] = tule
                    linkit[s] = paras
                }
                // The observation is added after the predecessor is chosen, so it never affects
                // which link is picked.
                uudet[s] += havainto[s]
            }

            pisteet = uudet
            paluut.add(linkit)
        }

        // polku lopusta alkuun paluulinkkien kautta
        var tila = suurimmanIndeksi(pisteet)
        val polku = mutableListOf(tila)
        // paluut has one entry per observation after the first, so the path ends up as long as
        // havainnot.
        for (linkit in paluut.asReversed()) {
            tila = linkit[tila]
            polku.add(tila)
        }
        return polku.asReversed()
    }

    private companion object {
        /** Suurimman arvon indeksi; tasatilanteessa pienin indeksi voittaa. */
        fun suurimmanIndeksi(taulu: DoubleArray): Int {
            var paras = 0
            // The strict < keeps the earliest index on ties.
            for (i in 1..taulu.lastIndex) if (taulu[paras] < taulu[i]) paras = i
            return paras
        }
    }
}
