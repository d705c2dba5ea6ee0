package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sävel: nimi, oktaavi, mahdollinen etumerkki, kesto ja mahdollinen laulutavu. */
@Serializable
@SerialName("sävel")
data class Sävel(
    val sävelnimi: Sävelnimi,
    @Required
    @Serializable(with = OktaaviSerializer::class)
    val oktaavi: Oktaavi = Oktaavi.yksiviivainen,
    @Required
    val etumerkki: Etumerkki? = null,
    @Required
    override val kesto: Kesto = Kesto.neljäsosa,
    @Required
    override val pisteellinen: Boolean = false,
    @Required
    override val tavu: String? = null,
    @Required
    override val tavuJatkuu: Boolean = false,
) : Tapahtuma {
    /**
     * Replaces the data class default, which would print the class name Sävel; this labels it
     * Sävel and lists every property in declaration order, nulls included.
     */
    override fun toString(): String =
        "Sävel(sävelnimi=$sävelnimi, oktaavi=$oktaavi, etumerkki=$etumerkki, kesto=$kesto, " +
            "pisteellinen=$pisteellinen, tavu=$tavu, tavuJatkuu=$tavuJatkuu)"
}
