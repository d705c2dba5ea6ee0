package com.jalvatro.figurenoter.ydin

/**
 * Equality compares all three fields, so an absent accidental differs from any given one.
 */
data class Korkeus(
    val sävelnimi: Sävelnimi,
    val oktaavi: Oktaavi,
    /** Etumerkki; null jos sitä ei ole */
    val etumerkki: Etumerkki? = null
)
