package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Serializable

/** Tahdin tapahtuma: sävel tai tauko. */
@Serializable
sealed interface Tapahtuma {
    /** Tapahtuman kesto. */
    val kesto: Kesto
    /** Onko tapahtuma pisteellinen. */
    val pisteellinen: Boolean
    /** Laulutavu, jos sellainen on. */
    val tavu: String?
    /** Jatkuuko tavu seuraavaan tapahtumaan. */
    val tavuJatkuu: Boolean
}
