/*
 * Defines Sointu, an immutable serializable value that holds a Sävelnimi, an optional Etumerkki, a
 * Sointulaatu, a name string and Poikkeussävel entries.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class Sointu(
    val pohjasävel: Sävelnimi,
    @Required
    val pohjanEtumerkki: Etumerkki? = null,
    @Required
    val laatu: Sointulaatu = Sointulaatu.duuri,
    val nimi: String,
    @Required
    val poikkeussävelet: List<Poikkeussävel> = emptyList(),
    /** Erillinen bassosävel; null, jos bassoa ei ole annettu. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val basso: Poikkeussävel? = null,
)
