package com.jalvatro.figurenoter.sovellus

/**
 * Näkyvissä oleva sivu: aloitusnäkymä tai yksi kappale.
 */
sealed interface Paikka {
    /** Aloitusnäkymä. */
    data object Aloitus : Paikka

    /** Yhden kappaleen sivu, jonka polku on [polku]. */
    data class Kappale(val polku: String) : Paikka
}
