package com.jalvatro.figurenoter.soitin.esitys

/** Esitysalueen leveys ja korkeus. */
data class Koko(val leveys: Double, val korkeus: Double)
