package com.jalvatro.figurenoter.soitin.esitys

/**
 * Hakee rivijaosta rivin, jolla tahti on.
 */
object Rivinseuranta {

    /** Rivin indeksi, jolla tahti on, tai `null`, jos millään rivillä ei ole sitä. */
    fun rivi(tahdille: Int, rivijako: List<List<Int>>): Int? =
        rivijako.indexOfFirst { tahdille in it }.takeIf { it >= 0 }
}
