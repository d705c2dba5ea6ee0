/*
 * Gives Finnish display names for note values, symbol shapes and octave ranges. Each is an
 * exhaustive when over its enum, so adding a constant fails compilation until it is given a name.
 */
package com.jalvatro.figurenoter.ydin

/** Nuottiarvon nimi. */
val Kesto.nimi: String
    get() = when (this) {
        Kesto.koko -> "Kokonuotti"
        Kesto.puoli -> "Puolinuotti"
        Kesto.neljäsosa -> "Neljäsosa"
        Kesto.kahdeksasosa -> "Kahdeksasosa"
    }

/** Symbolin muodon nimi. */
val Muoto.nimi: String
    get() = when (this) {
        Muoto.risti -> "Risti"
        Muoto.neliö -> "Neliö"
        Muoto.ympyrä -> "Ympyrä"
        Muoto.kolmio -> "Kolmio"
        Muoto.vinoneliö -> "Vinoneliö"
    }

/** Oktaavin nimi. */
val Oktaavi.nimi: String
    get() = when (this) {
        // Octave names are lowercase, unlike the capitalised note-value and shape names.
        Oktaavi.iso -> "iso"
        Oktaavi.pieni -> "pieni"
        Oktaavi.yksiviivainen -> "yksiviivainen"
        Oktaavi.kaksiviivainen -> "kaksiviivainen"
        Oktaavi.kolmiviivainen -> "kolmiviivainen"
    }
