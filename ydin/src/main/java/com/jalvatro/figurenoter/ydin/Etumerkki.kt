/*
 * Serializable two-value enum; kotlinx.serialization writes each constant by its name.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

@Serializable
enum class Etumerkki {
    ylennys,
    alennus,
}
