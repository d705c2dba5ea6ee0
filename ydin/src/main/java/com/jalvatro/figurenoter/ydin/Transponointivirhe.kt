/*
 * Exception for a semitone transposition that leaves the pitch range; instances compare equal by
 * step count alone.
 */
package com.jalvatro.figurenoter.ydin

class Transponointivirhe(val puolisävelaskelta: Int) : Exception("Transponointi $puolisävelaskelta ei mahdu sävelalaan") {
    override fun equals(other: Any?): Boolean =
        other is Transponointivirhe && other.puolisävelaskelta == puolisävelaskelta

    override fun hashCode(): Int = puolisävelaskelta
}
