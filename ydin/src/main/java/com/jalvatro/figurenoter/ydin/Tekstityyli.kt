/*
 * Two text styles, syllables and chords, each with its font size.
 */
package com.jalvatro.figurenoter.ydin

enum class Tekstityyli {
    tavu,

    sointu;

    /** Fonttikoko. */
    val koko: Double get() = if (this == tavu) 13.0 else 12.0
}
