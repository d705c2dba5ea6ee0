/*
 * Portrait A4 page size in points, with a scale fitting 680 layout units between margins: (595.28
 * − 85.04) / 680 ≈ 0.75.
 */
package com.jalvatro.figurenoter.ydin

/** A4 pystyssä pisteinä (72 pistettä = 1 tuuma). */
object A4 {
    const val leveys: Double = 595.28
    const val korkeus: Double = 841.89
    const val marginaali: Double = 42.52
    val mittakaava: Double
        get() = (leveys - 2 * marginaali) / 680.0
}
