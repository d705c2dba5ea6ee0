/*
 * Captures audio from a JVM TargetDataLine as float samples. Construction opens the line or throws
 * Aanivirhe.mikrofoniaEiOle, aloita starts capture, each lue fills the caller's array from a
 * reused byte buffer, and close stops and releases the line.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Mikrofonivirta
import com.jalvatro.figurenoter.aani.Uudelleennäytteistäjä
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/** JVM:n AudioSystem-pohjainen mikrofonivirta + PCM16 → Float -purku. */
internal class DesktopMikrofoni : Mikrofonivirta {

    override val näytetaajuus: Double = 44100.0

    private val muoto = pcmMuoto(kanavia = 1)
    /**
     * Requests 8820 bytes, which is 4410 samples or about 0.1 s at 44100 Hz.
     */
    private val linja: TargetDataLine = try {
        (AudioSystem.getLine(DataLine.Info(TargetDataLine::class.java, muoto))
            as TargetDataLine).also { it.open(muoto, 8820) }
    } catch (e: Exception) {
        throw Aanivirhe.mikrofoniaEiOle
    }

    private var tavut = ByteArray(0)

    override val viive: Double = linja.bufferSize / 2.0 / näytetaajuus

    override fun aloita() {
        linja.start()
    }

    // Lukee saatavilla olevat tavut, vähintään 882 ja enintään kohteen kokoisen
    // puskurin verran, ja purkaa ne näytteiksi kohteeseen.
    override fun lue(kohde: FloatArray): Int {
        if (tavut.size != kohde.size * 2) tavut = ByteArray(kohde.size * 2)
        // For example, a kohde of 1024 gives a 2048-byte buffer, so 100 available bytes reads 882,
        // 5000 reads 2048, and 1001 becomes 1000. kohde must hold at least 441 samples, or
        // coerceIn throws.
        val saatavilla = (linja.available().coerceIn(882, tavut.size)) and 1.inv() // parillinen tavumäärä
        val n = linja.read(tavut, 0, saatavilla)
        if (n < 0 || !linja.isOpen) return -1
        val näytteet = Uudelleennäytteistäjä.pcm16(tavut, 0, n)
        näytteet.copyInto(kohde)
        return näytteet.size
    }

    override fun close() {
        runCatching { linja.stop() }
        linja.close()
    }
}
