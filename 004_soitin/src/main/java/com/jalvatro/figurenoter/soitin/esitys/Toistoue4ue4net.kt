package com.jalvatro.figurenoter.soitin.esitys

/**
 * Toistettavat äänet bittijoukkona.
 */
@JvmInline
value class Toistoue4ue4net(val rawValue: Int) {

    /**
     * True only if every bit of muut is set, so tyhjä is contained in every value.
     */
    operator fun contains(muut: Toistoue4ue4net): Boolean = (rawValue and muut.rawValue) == muut.rawValue
    fun intersection(muut: Toistoue4ue4net): Toistoue4ue4net = Toistoue4ue4net(rawValue and muut.rawValue)
    operator fun plus(muut: Toistoue4ue4net): Toistoue4ue4net = Toistoue4ue4net(rawValue or muut.rawValue)

    /**
     * Clears the bits of muut; e.g. kaikki (7) minus naksut (4) gives 3, melodia and säestys.
     */
    operator fun minus(muut: Toistoue4ue4net): Toistoue4ue4net = Toistoue4ue4net(rawValue and muut.rawValue.inv())

    fun isEmpty(): Boolean = rawValue == 0

    companion object {
        val tyhjä = Toistoue4ue4net(0)
        val melodia = Toistoue4ue4net(1 shl 0)
        val säestys = Toistoue4ue4net(1 shl 1)
        val naksut = Toistoue4ue4net(1 shl 2)

        val kaikki: Toistoue4ue4net = melodia + säestys + naksut
    }

    override fun toString(): String = buildList {
        if (melodia in this@Toistoue4ue4net) add("melodia")
        if (säestys in this@Toistoue4ue4net) add("säestys")
        if (naksut in this@Toistoue4ue4net) add("naksut")
    }.joinToString(prefix = "Toistoäänet(", postfix = ")")
}
