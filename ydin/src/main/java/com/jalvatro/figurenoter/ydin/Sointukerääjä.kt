/*
 * Collects MIDI key presses into chords: each pressed note is gathered while any key is held, and
 * the sorted chord is returned when the last key is released.
 */
package com.jalvatro.figurenoter.ydin

class Sointukerääjä {
    private val pohjassa = mutableSetOf<Int>()
    /**
     * Unlike pohjassa, this keeps released notes until the chord completes.
     */
    private val kerätyt = mutableSetOf<Int>()

    /** Palauttaa valmiin soinnun midi-nuotit järjestettyinä, kun kaikki sävelet on vapautettu, muuten null. */
    fun käsittele(viesti: MidiViesti): List<Int>? = when (viesti) {
        is MidiViesti.alas -> {
            pohjassa.add(viesti.midi)
            kerätyt.add(viesti.midi)
            null
        }
        is MidiViesti.ylös -> {
            pohjassa.remove(viesti.midi)
            // A stray release with nothing collected returns null.
            if (pohjassa.isEmpty() && kerätyt.isNotEmpty()) {
                val sointu = kerätyt.sorted()
                kerätyt.clear()
                sointu
            } else null
        }
    }

    val kesken: Boolean get() = kerätyt.isNotEmpty()

    fun nollaa() {
        pohjassa.clear()
        kerätyt.clear()
    }
}
