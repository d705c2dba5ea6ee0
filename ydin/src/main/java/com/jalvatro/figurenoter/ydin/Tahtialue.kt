package com.jalvatro.figurenoter.ydin

import kotlin.ranges.IntRange

/**
 * Valittu tahtialue, jonka ankkuri ja pää vastaavat tahtinumeroita.
 * Ankkuri ja pää eivät ole välttämättä suuruusjärjestyksessä.
 */
data class Tahtialue(val ankkuri: Int, val pää: Int) {
    /**
     * Takes first as ankkuri and last as pää, ignoring step; an empty range such as 5..2 still
     * yields ankkuri 5, pää 2, which alue reads as 2..5.
     */
    constructor(alue: IntRange) : this(alue.first, alue.last)

    /** Tahtialue kasvavassa järjestyksessä, esim numerot 3,4,5,6 */
    val alue get() = Math.min(ankkuri, pää)..Math.max(ankkuri, pää)

    /**
     * @param suunta pään siirto vasempaan (-1) tai oikeaan (+1)
     * @param tahteja kokonaismäärä
     */
    fun laajennettu(suunta: Int, tahteja: Int) =
        Tahtialue(ankkuri, Math.min(Math.max(pää + suunta, 0), Math.max(0, tahteja - 1)))

    /**
     * Pää rajataan viimeiseen tahtiin (tahteja - 1).
     * Mikäli ankkuri on arvon tahteja tai korkeampi, palautetaan null.
     */
    fun rajattu(tahteja: Int): Tahtialue? =
        if (ankkuri >= tahteja) null else Tahtialue(ankkuri, Math.min(pää, tahteja - 1))

}
