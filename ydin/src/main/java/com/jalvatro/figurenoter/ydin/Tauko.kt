package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tauko: kesto ja mahdollinen tavu. */
@Serializable
@SerialName("tauko")
data class Tauko(
    override val kesto: Kesto,
    @Required override val pisteellinen: Boolean = false,
    override val tavu: String? = null,
    override val tavuJatkuu: Boolean = false,
) : Tapahtuma
