package com.jalvatro.figurenoter.sovellus.paivitys

/**
 * Julkaistun version tiedot.
 */
data class Julkaisu(
    val versio: String,
    /** Ihmiselle näytettävä versio. */
    val näytettäväVersio: String,
    val osoite: String,
    val koko: Long?,
    val allekirjoitus: String,
    val muutokset: String?,
)
