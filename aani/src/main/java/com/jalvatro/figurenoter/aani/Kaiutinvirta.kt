package com.jalvatro.figurenoter.aani

/** Kaiuttimelle kirjoitettava äänivirta. */
interface Kaiutinvirta : AutoCloseable {
    /** Näytetaajuus, jolla [kirjoita]-näytteet toistetaan. */
    val näytetaajuus: Double

    /** Toiston viive. */
    val viive: Double

    /** Aloittaa toiston. */
    fun aloita()

    /** Kirjoittaa näytteet toistettavaksi. */
    fun kirjoita(näytteet: FloatArray)
}
