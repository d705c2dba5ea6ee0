package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Tavun sidos: tapahtuma [tapahtuma] ja merkki [merkki]. */
@Serializable
data class Tavuankkuri(val tapahtuma: Int, val merkki: Int)
