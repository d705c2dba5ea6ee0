/*
 * Describes a key as a serializable value made of a base note, an optional accidental and a major
 * or minor quality. @Required makes both defaulted fields appear in encoded form even when they
 * hold their defaults.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sävellaji: perussävel, etumerkki ja laatu.
 */
@Serializable
@SerialName("com.jalvatro.figurenoter.ydin.Sävellaji")
data class Sävellaji(
    val perussävel: Sävelnimi,
    @Required val etumerkki: Etumerkki? = null,
    @Required val laatu: Laatu = Laatu.duuri,
) {
    override fun toString(): String =
        "Sävellaji(perussävel=$perussävel, etumerkki=$etumerkki, laatu=$laatu)"

    @Serializable
    @SerialName("com.jalvatro.figurenoter.ydin.Sävellaji.Laatu")
    enum class Laatu { duuri, molli }
}
