/*
 * Selects tracks: one track by its number, or one of two whole-set options.
 */
package com.jalvatro.figurenoter.sovellus.piirto

sealed interface Raitavalinta {
    data class yksi(val raita: Int) : Raitavalinta

    data object jokainen : Raitavalinta

    data object kaikki : Raitavalinta
}
