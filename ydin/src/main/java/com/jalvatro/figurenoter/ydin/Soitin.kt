/*
 * Lists six instruments, each giving a display name, a General MIDI program number and a drum
 * flag.
 */
package com.jalvatro.figurenoter.ydin

enum class Soitin {
    piano, kitara, basso, nokkahuilu, kellopeli, rummut;

    val nimi: String get() = when (this) {
        piano -> "Piano"
        kitara -> "Kitara"
        basso -> "Basso"
        nokkahuilu -> "Nokkahuilu"
        kellopeli -> "Kellopeli"
        rummut -> "Rummut" }

    /** General MIDI -ohjelmanumero. */
    val gmOhjelma: Int get() = when (this) {
        piano -> 0
        kitara -> 24
        basso -> 32
        nokkahuilu -> 74
        kellopeli -> 9
        // Drums share program 0 with piano, so only onRummut tells them apart.
        rummut -> 0 }

    val onRummut: Boolean get() = this == rummut

    companion object {
        /**
         * Keeps declaration order and drops only rummut, leaving five entries.
         */
        val melodiansoittimet = entries.filter { !it.onRummut }
    }
}
