/*
 * Rounding extensions on Double: pyöristetty rounds halves away from zero; alas and ylös wrap
 * floor and ceil.
 */
@file:JvmName("FftKt")

package com.jalvatro.figurenoter.aani

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Matemaattinen pyöristys -funktiot
 */
fun Double.pyöristetty(): Double {
    val lattia = floor(this)
    val ero = this - lattia

    // Ties: 2.5 gives 3, while -2.5 has floor -3 and stays -3.
    return when {
        ero > 0.5 -> lattia + 1
        ero < 0.5 -> lattia
        else -> if (this >= 0) lattia + 1 else lattia
    }
}

fun Double.alas(): Double {
    return floor(this)
}

fun Double.ylös(): Double {
    return ceil(this)
}
