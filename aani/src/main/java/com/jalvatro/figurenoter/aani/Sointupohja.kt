/*
 * Models a chord template as a root pitch class in 0–11 plus a quality, and expands the quality
 * into semitone offsets from the root. Equality and hashing use the normalized root, so roots 14
 * and 2 with the same quality give equal templates.
 */
package com.jalvatro.figurenoter.aani

/**
 * Yksittäinen sointupohja — juuren puolisävelaskel (0–11) ja laatu.
 */
class Sointupohja(juuri: Int, val laatu: Laatu) {

    enum class Laatu { duuri, molli, seiska, molliSeiska }

    /** Juuri normalisoituna välille 0–11. */
    val juuri: Int = ((juuri % 12) + 12) % 12

    /** Kaikki sointupohjat: jokainen laatu jokaisella juurella. */
    companion object {
        /**
         * Templates are grouped by quality, with 12 roots each, giving 48 in all. A template sits
         * at index laatu.ordinal * 12 + juuri.
         */
        val kaikki: List<Sointupohja> = Laatu.entries.flatMap { laatu ->
            (0..11).map { Sointupohja(it, laatu) }
        }
    }

    /** Soinnun sävelet puolisävelaskelina juuresta katsottuna. */
    val askeleet: List<Int>
        get() = when (laatu) {
            Laatu.duuri        -> listOf(0, 4, 7)
            Laatu.molli        -> listOf(0, 3, 7)
            Laatu.seiska       -> listOf(0, 4, 7, 10)
            Laatu.molliSeiska  -> listOf(0, 3, 7, 10)
        }

    override fun equals(other: Any?): Boolean =
        other is Sointupohja && other.juuri == juuri && other.laatu == laatu

    override fun hashCode(): Int = juuri * 31 + laatu.hashCode()

    override fun toString(): String = "$juuri $laatu"
}
