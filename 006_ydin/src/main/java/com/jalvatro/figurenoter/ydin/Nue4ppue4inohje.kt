package com.jalvatro.figurenoter.ydin

/**
 * Näppäinohjeen rivi: mitä näppäimiä painetaan, millä muokkaimilla, ja mitä
 * ne editorissa tekevät.
 */
data class Nue4ppue4inohje(
    val näppäimet: List<Nue4ppue4in>,
    val ohjaus: Boolean = false,
    val optio: Boolean = false,
    val komennot: List<Editorikomento>,
)
