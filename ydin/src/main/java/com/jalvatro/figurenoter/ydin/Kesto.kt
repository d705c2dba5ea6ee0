/*
 * Maps each note duration class to a width in units, a quarter being one unit; a dot multiplies
 * width by 1.5, and events take their width from their duration and dot flag.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Nuotin kestoluokka. */
@Serializable
enum class Kesto {
    koko,
    puoli,
    neljäsosa,
    kahdeksasosa,
}

val Kesto.leveys: Double
    get() = when (this) {
        Kesto.kahdeksasosa -> 0.5
        Kesto.neljäsosa -> 1.0
        Kesto.puoli -> 2.0
        Kesto.koko -> 4.0
    }

val Kesto.onHäntää: Boolean
    get() = this == Kesto.puoli || this == Kesto.koko

/** Nuotin todellinen leveys yksikköinä — pisteellinen on puolta pitempi. */
fun Kesto.leveysYksikköinä(pisteellinen: Boolean): Double = leveys * if (pisteellinen) 1.5 else 1.0

/**
 * For example, a dotted puoli gives 2.0 × 1.5 = 3.0 units.
 */
val Tapahtuma.leveys: Double
    get() = kesto.leveysYksikköinä(pisteellinen)
