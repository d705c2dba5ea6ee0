/*
 * Immutable value holding a Double beat position, with an optional Tavuankkuri and optional osuus.
 */
package com.jalvatro.figurenoter.ydin

data class Sointusijoitus(
    val isku: Double, val tavuankkuri: Tavuankkuri? = null, val osuus: Double? = null)
