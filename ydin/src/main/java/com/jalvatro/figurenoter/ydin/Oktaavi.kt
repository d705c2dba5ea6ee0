/*
 * Five octave groups, each with a fixed integer rawValue from 0 to 4.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Oktaaviryhmä — rawValue on sarjallistettava kokonaislukuarvo. */
@Serializable(with = OktaaviSerializer::class)
enum class Oktaavi(val rawValue: Int) {
    iso(0), pieni(1), yksiviivainen(2), kaksiviivainen(3), kolmiviivainen(4);

    companion object {
        /**
         * Returns null for any value outside 0–4.
         */
        fun raaka(arvo: Int): Oktaavi? = entries.firstOrNull { it.rawValue == arvo }
    }
}
