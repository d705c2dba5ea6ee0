package com.jalvatro.figurenoter.aani

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * WAV-tiedoston kirjoittaja: otsake kirjoitetaan heti alkuun nollakokoisena,
 * ja todellinen koko korjataan [sulje]-kutsussa.
 *
 * Kirjoitus ja sulkeminen on synkronoitu, joten lohkoja voi kirjoittaa
 * eri säikeestä kuin tiedosto suljetaan.
 */
internal class WavKirjoittaja(
    val tiedosto: File,
    private val näytetaajuus: Int,
) {
    private val ulos = RandomAccessFile(tiedosto, "rw").also {
        // Truncation drops leftover bytes from an earlier, longer file at this path.
        it.setLength(0)
        // This placeholder header makes the sample data start at byte 44.
        it.write(Wav.otsake(näytteitä = 0, näytetaajuus))
    }
    private var pituusNäytteissä = 0

    val näytteitä get() = pituusNäytteissä

    @Synchronized
    fun kirjoita(näytteet: FloatArray) {
        if (näytteet.isEmpty()) return
        ulos.write(Wav.pcm16(näytteet))
        pituusNäytteissä += näytteet.size
    }

    /** Korjaa otsakkeen todelliseen näytemäärään ja sulkee tiedoston. */
    @Synchronized
    @Throws(IOException::class)
    fun sulje() {
        // The header is rewritten in place. Any later kirjoita fails because the file is closed.
        ulos.seek(0)
        ulos.write(Wav.otsake(pituusNäytteissä, näytetaajuus))
        ulos.close()
    }
}
