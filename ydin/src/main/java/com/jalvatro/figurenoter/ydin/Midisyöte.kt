package com.jalvatro.figurenoter.ydin

/**
 * MIDI-syötteen käsittely tilan mukaan yksittäisinä sävelinä tai sointuina.
 *
 * @property jakopiste jaetussa tilassa tätä matalammat sävelet käsitellään sointuina.
 */
class Midisyöte(
    var tila: Midisyöttötila = Midisyöttötila.sävelet,
    var jakopiste: Int = 60
) {
    private val kerääjä = Sointukerääjä()

    /**
     * Käsittelee viestin. Sointuna käsiteltävät viestit kerätään, ja tulos saadaan, kun sointu on valmis ja
     * tunnistettu. Muuten painallus antaa sävelen.
     */
    fun käsittele(viesti: MidiViesti): Tulos? {
        val midi = viesti.midi
        // In split mode, notes below jakopiste go to chord collection, and notes at or above it
        // become single notes.
        val sointuna =
            tila == Midisyöttötila.soinnut
                    || (tila == Midisyöttötila.jaettu && midi < jakopiste)

        if (sointuna) {
            // Null until the collector reports a finished chord.
            val sävelet = kerääjä.käsittele(viesti) ?: return null
            // A finished but unrecognised chord also yields null.
            return Soinnuntunnistus.tunnista(sävelet)?.let { Tulos.sointu(it) }
        }
        if (viesti is MidiViesti.alas) {
            return Tulos.sävel(viesti.midi)
        }
        // Releases outside chord handling produce nothing.
        return null
    }

    /** Onko soinnun kerääminen kesken. */
    val sointuKesken get() = kerääjä.kesken

    fun nollaa() = kerääjä.nollaa()

    sealed interface Tulos {
        data class sävel(val midi: Int) : Tulos {
            override fun toString() = "sävel(midi=$midi)"
        }
        data class sointu(val sointu: com.jalvatro.figurenoter.ydin.Sointu) : Tulos
    }
}
