package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

@Serializable
data class Sointu(
    val pohjasävel: Sue4velnimi,
    @Required
    val pohjanEtumerkki: Etumerkki? = null,
    @Required
    val laatu: Sointulaatu = Sointulaatu.duuri,
    val nimi: String,
    @Required
    val poikkeussävelet: List<Poikkeussue4vel> = emptyList(),
    /** Erillinen bassosävel; null, jos bassoa ei ole annettu. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val basso: Poikkeussue4vel? = null,
)
