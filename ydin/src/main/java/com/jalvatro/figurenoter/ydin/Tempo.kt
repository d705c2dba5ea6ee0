package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/** Tempon oletus ja sallittu vaihteluväli. */
object Tempo {
    const val oletus: Double = 100.0
    const val hitain: Double = 40.0
    const val nopein: Double = 200.0

    /**
     * Pakottaa tempon sallittuun alueeseen. NaN ja äärettömät arvot
     * korvataan oletusarvolla.
     */
    fun rajattu(tempo: Double): Double =
        if (abs(tempo) <= Double.MAX_VALUE) min(nopein, max(hitain, tempo)) else oletus
}
