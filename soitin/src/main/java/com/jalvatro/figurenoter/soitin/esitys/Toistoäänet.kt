/*
 * Stores a set of playback sounds as bit flags in one Int, so union, intersection and difference
 * are bitwise or, and, and and-not. melodia, säestys and naksut each take one bit, so kaikki is
 * the three lowest bits.
 */
package com.jalvatro.figurenoter.soitin.esitys

/**
 * Toistettavat äänet bittijoukkona.
 */
@JvmInline
value class Toistoäänet(val rawValue: Int) {

    /**
     * Subset test: true when all bits of muut are set, so tyhjä is in every set.
     */
    operator fun contains(muut: Toistoäänet): Boolean = (rawValue and muut.rawValue) == muut.rawValue
    fun intersection(muut: Toistoäänet): Toistoäänet = Toistoäänet(rawValue and muut.rawValue)
    operator fun plus(muut: Toistoäänet): Toistoäänet = Toistoäänet(rawValue or muut.rawValue)

    operator fun minus(muut: Toistoäänet): Toistoäänet = Toistoäänet(rawValue and muut.rawValue.inv())

    fun isEmpty(): Boolean = rawValue == 0

    companion object {
        val tyhjä = Toistoäänet(0)
        val melodia = Toistoäänet(1 shl 0)
        val säestys = Toistoäänet(1 shl 1)
        val naksut = Toistoäänet(1 shl 2)

        val kaikki: Toistoäänet = melodia + säestys + naksut
    }

    override fun toString(): String = buildList {
        if (melodia in this@Toistoäänet) add("melodia")
        if (säestys in this@Toistoäänet) add("säestys")
        if (naksut in this@Toistoäänet) add("naksut")
    }.joinToString(prefix = "Toistoäänet(", postfix = ")")
}
