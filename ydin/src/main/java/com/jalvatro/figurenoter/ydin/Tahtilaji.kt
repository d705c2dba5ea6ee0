package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/**
 * Tahtilaji, esim. 4/4 tai 6/8.
 *
 * Tallennetaan objektina: `{ "osoittaja": 3, "nimittäjä": 4 }`
 */
@Serializable(with = TahtilajiSerializer::class)
data class Tahtilaji(val osoittaja: Int, val nimittäjä: Int) {

    /**
     * The constructor checks nothing; only nimestä and the deserializer enforce a positive
     * numerator and these denominators.
     */
    companion object {
        /** Nimittäjät, jotka hyväksytään jäsennettäessä: 1, 2, 4 tai 8. */
        val sallitutNimittäjät: Set<Int> = setOf(1, 2, 4, 8)
        val neljäNeljäsosaa: Tahtilaji = Tahtilaji(4, 4)
    }
}
