package com.jalvatro.figurenoter.soitin

import com.jalvatro.figurenoter.ydin.MidiViesti

/**
 * MIDI-tavuista viesteiksi kasaava tilakone.
 *
 * Toteutukset syöttävät tänne raakatavut ja saavat vastaan valmiit
 * viestit, tavu kerrallaan tai puskurina.
 *
 * Säännöt (MIDI 1.0 -tavutasossa):
 * - `>= 0xf8` ovat reaaliaikaviestejä ilman dataa — ohitetaan, eivät katkaise
 * - `>= 0x80` on tilatavu; uusi tilatavu nollaa kesken olevan viestin
 * - muut tavut ovat dataa nykyiselle tilalle; edellinen tila jatkuu,
 *   jos dataa tulee ilman uutta tilatavua
 * - sysexin ja muiden järjestelmäviestien data ohitetaan
 * - ohjelmanvaihdon ja kanavapaineen data ohitetaan
 */
class Midijäsennin {

    private var tila = 0
    private var ensimmäinen = 0
    private var dataa = 0
    private var sysex = false

    /** Syöttää yhden tavun; valmis viesti, jos sellainen tavusta kasattiin. */
    fun syötä(tavu: Int): MidiViesti? {
        // Masking turns a signed Byte into 0..255, so -112 becomes 0x90; without it every status
        // byte would look like data.
        val t = tavu and 0xff
        // Real-time bytes return before any state changes, so they can fall between two data bytes
        // of a message without breaking it.
        if (t >= 0xf8) return null

        if (t >= 0x80) {
            dataa = 0
            when {
                t == 0xf0 -> { sysex = true; tila = 0 }
                // Other system bytes, 0xf7 included, clear both sysex and the channel status, so
                // data that follows is dropped until a new channel status byte arrives.
                t >= 0xf1 -> { sysex = false; tila = 0 }
                else -> { sysex = false; tila = t }
            }
            return null
        }

        if (sysex || tila == 0) return null

        when (tila and 0xf0) {
            // These messages carry one data byte, which is dropped here; no message is ever built
            // for them.
            0xc0, 0xd0 -> return null
        }
        if (dataa == 0) {
            ensimmäinen = t
            dataa = 1
            return null
        }
        // Only the byte count is reset and tila is kept, so 0x90 0x3c 0x64 0x3c 0x00 yields two
        // messages under the same status.
        dataa = 0
        return MidiViesti.tavuista(listOf(tila, ensimmäinen, t))
    }

    /** Syöttää tavupuskurin; kaikki puskurista kasautuneet viestit. */
    fun syötä(tavut: ByteArray, alku: Int = 0, määrä: Int = tavut.size - alku): List<MidiViesti> {
        val viestit = ArrayList<MidiViesti>()
        for (i in alku until alku + määrä) {
            syötä(tavut[i].toInt())?.let { viestit.add(it) }
        }
        return viestit
    }

    /** Nollaa tilakoneen — esimerkiksi laitevaihdon jälkeen. */
    fun nollaa() {
        tila = 0
        dataa = 0
        sysex = false
    }
}
