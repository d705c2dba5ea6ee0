package com.jalvatro.figurenoter.sovellus

/** Tiedoston polku, nimi ja muokkausaika millisekunteina. */
data class Tiedostotieto(val polku: String, val nimi: String, val muokattu: Long)
