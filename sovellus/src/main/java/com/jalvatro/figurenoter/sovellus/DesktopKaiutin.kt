/*
 * Plays float samples through a JVM SourceDataLine that is opened at construction. aloita starts
 * the line, each kirjoita converts samples to bytes with Wav.pcm16 and writes them, and close
 * stops and releases the line.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Kaiutinvirta
import com.jalvatro.figurenoter.aani.Wav
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

/** JVM:n AudioSystem-pohjainen kaiutinvirta. */
internal class DesktopKaiutin : Kaiutinvirta {

    override val näytetaajuus: Double = 44100.0

    private val muoto = pcmMuoto(kanavia = 1)
    /**
     * Requests 4410 bytes, which at two bytes per sample is 2205 samples, about 0.05 s at 44100
     * Hz.
     */
    private val linja = (AudioSystem.getLine(DataLine.Info(SourceDataLine::class.java, muoto))
        as SourceDataLine).also { it.open(muoto, 4410) }

    // Puskurin tavuista → sekunneiksi (2 tavua/näyte).
    override val viive: Double = linja.bufferSize / 2.0 / näytetaajuus

    override fun aloita() {
        linja.start()
    }

    override fun kirjoita(näytteet: FloatArray) {
        val tavut = Wav.pcm16(näytteet)
        linja.write(tavut, 0, tavut.size)
    }

    override fun close() {
        runCatching { linja.stop() }
        linja.close()
    }
}
