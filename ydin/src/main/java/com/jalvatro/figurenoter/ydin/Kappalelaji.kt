/*
 * Serializable enum of the two piece kinds, serialized under their constant names.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/**
 * Kappaleen laji.
 */
@Serializable
enum class Kappalelaji {
    kuvionuotti,
    sointulehti,
}
