package com.jalvatro.figurenoter.aani

/**
 * Analyysiin siirrettävä tallenne.
 *
 * @param polku tallennetun tiedoston polku
 * @param kesto tallenteen pituus sekunneissa
 * @param iskut iskuajat sekunneissa tai null
 * @param viive viive sekunneissa
 * @param keskeytyi tallennus keskeytyi
 */
data class Tallenne(
    val polku: String,
    val kesto: Double,
    val iskut: List<Double>?,
    val viive: Double,
    val keskeytyi: Boolean,
)
