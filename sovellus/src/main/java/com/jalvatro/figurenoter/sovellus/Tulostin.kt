package com.jalvatro.figurenoter.sovellus

/**
 * Alustakohtainen tulostin.
 */
interface Tulostin {
    /** Tulostaa [pyyntö]n mukaisen tulosteen. */
    fun tulosta(pyyntö: Tulostepyyntö)

    /** Jakaa [pyyntö]n mukaisen tulosteen. */
    fun jaa(pyyntö: Tulostepyyntö)
}
