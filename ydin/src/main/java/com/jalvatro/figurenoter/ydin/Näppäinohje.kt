package com.jalvatro.figurenoter.ydin

/**
 * Näppäinohjeen rivi: mitä näppäimiä painetaan, millä muokkaimilla, ja mitä
 * ne editorissa tekevät.
 */
data class Näppäinohje(
    val näppäimet: List<Näppäin>,
    val ohjaus: Boolean = false,
    val optio: Boolean = false,
    val komennot: List<Editorikomento>,
)
