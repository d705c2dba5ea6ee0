package com.jalvatro.figurenoter.lisenssi

/** Laite; tunniste on jo tiivisteenä. */
data class Laite(
    val id: String,
    val nimi: String,
    val alusta: String = "windows"
)
