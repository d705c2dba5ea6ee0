package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Nuotin kestoluokka. */
@Serializable
enum class Kesto {
    /**
     * Serialized by constant name, so renaming an entry breaks stored data.
     */
    koko,
    puoli,
    neljäsosa,
    kahdeksasosa,
}
