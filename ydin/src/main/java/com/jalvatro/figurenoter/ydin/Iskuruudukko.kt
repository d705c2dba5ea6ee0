/*
 * Quantization grid sizes; askel converts each one into a step measured in quarter notes.
 */
package com.jalvatro.figurenoter.ydin

/**
 * Kvantisoinnin kohdistusruudukko.
 */
enum class Iskuruudukko {
    koko,      // 1/1
    puoli,     // 1/2
    neljäsosa, // 1/4
    kahdeksasosa, // 1/8
    ;

    /** Askel neljäsosanuotteina. */
    val askel: Double get() = when (this) {
        koko -> 4.0
        puoli -> 2.0
        neljäsosa -> 1.0
        // Half a quarter, so alignment points fall every 0.5.
        kahdeksasosa -> 0.5
    }
}
