package com.jalvatro.figurenoter.soitin.esitys

/** Piste sivun koordinaatistossa. */
data class Piste(val x: Double, val y: Double)
