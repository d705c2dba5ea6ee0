package com.jalvatro.figurenoter.ydin

/**
 * MIDI-koskettimen painallus (alas) tai vapautus (ylös).
 */
sealed interface MidiViesti {
    val midi: Int

    data class alas(override val midi: Int) : MidiViesti
    data class ylös(override val midi: Int) : MidiViesti {
        override fun toString() = "ylös(midi=$midi)"
    }

    companion object {
        /**
         * Tulkitsee note on- ja note off -viestin tavuista. Note on nollavoimakkuudella on vapautus.
         * Muut viestit ja liian lyhyet tavulistat antavat `null`.
         */
        fun tavuista(tavut: List<Int>): MidiViesti? {
            if (tavut.size < 3) return null
            // The low nibble is the channel, so the mask makes every channel match.
            val komento = tavut[0] and 0xF0
            val midi = (tavut[1] and 0x7F)
            val voimakkuus = (tavut[2] and 0xff)
            return when {
                komento == 0x90 && voimakkuus > 0 -> alas(midi)
                // A note on with velocity 0 is treated as a release.
                komento == 0x80 || (komento == 0x90 && voimakkuus == 0) -> ylös(midi)
                else -> null
            }
        }

        /**
         * Bytes are signed, so they are masked to 0–255 before 0x90 or 0x80 can match.
         */
        fun tavuista(tavut: ByteArray) = tavuista(tavut.map { it.toInt() and 0xff })
    }
}
