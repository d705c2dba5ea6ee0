package com.jalvatro.figurenoter.lisenssi

/** Lisenssin tunniste — erottaa avaimella annetun ja kirjautuneen istunnon. */
sealed interface Tunnus {
    /** Suora lisenssiavain. */
    data class Avain(val avain: String) : Tunnus

    /** Kirjautuneen istunnon token ja sähköposti. */
    data class Kirjautuminen(val token: String, val sähköposti: String) : Tunnus
}
