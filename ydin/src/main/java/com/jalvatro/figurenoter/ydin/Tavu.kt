package com.jalvatro.figurenoter.ydin

/** Yksi tavuteksti ja tieto siitä, jatkuuko se. */
data class Tavu(val teksti: String, val jatkuu: Boolean = false)
