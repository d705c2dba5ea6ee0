package com.jalvatro.figurenoter.aani

/**
 * Nimetty äänitiedosto, josta luetaan näytteitä.
 */
interface Äänitiedosto : Näytelähde {
    /** Tiedoston nimi. */
    val nimi: String
}
