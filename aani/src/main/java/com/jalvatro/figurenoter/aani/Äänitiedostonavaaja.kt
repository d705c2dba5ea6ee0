package com.jalvatro.figurenoter.aani

/**
 * Avaa äänitiedoston annetusta polusta.
 */
fun interface Äänitiedostonavaaja {
    /**
     * The result is also a Näytelähde, so samples can be read from it directly.
     */
    fun avaa(polku: String): Äänitiedosto
}
