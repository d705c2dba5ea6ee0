/*
 * Plays audio by opening a 16-bit signed little-endian line and running a daemon thread that asks
 * the renderer for a fixed block of float frames, converts it and writes it to the line. käynnistä
 * and pysäytä are synchronized and work with the thread through volatile flags: jatka ends the
 * loop, and the loop's finally clears käynnissä and closes the line. The loop also samples how
 * many written frames are still unplayed to update the latency estimate.
 */
package com.jalvatro.figurenoter.soitin

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Java Soundiin perustuva äänilähtö. Erillinen säie renderöi float-puskurin ja
 * kirjoittaa sen linjalle 16-bittisenä little-endian PCM:nä.
 *
 * Ulostulon viive arvioidaan linjan jonossa olevista kehyksistä liukuvalla
 * keskiarvolla; ennen ensimmäistä mittausta käytetään puskurin kokoa.
 */
class DesktopÄänilähtö(
    final override val näytetaajuus: Double = 48_000.0,
    private val kanavia: Int = 2,
    private val kehyksiäKerralla: Int = 256,
    private val puskureita: Int = 4,
) : Äänilähtö {

    /**
     * Same nanoTime-based clock as isäntäaikaSekunteina, so host times given to the renderer share
     * one base.
     */
    override fun nyt(): Double = System.nanoTime() / 1_000_000_000.0

    @Volatile private var säie: Thread? = null
    @Volatile private var jatka = false

    @Volatile
    final override var käynnissä = false
        private set

    @Volatile
    var puskurinKoko = 0
        private set

    @Volatile private var mitattuViive = Double.NaN

    override val ulostulonViive: Double
        get() = mitattuViive.takeIf { !it.isNaN() }
            ?: puskurinKoko / näytetaajuus

    @Synchronized
    override fun käynnistä(renderöijä: Renderöijä): Boolean {
        if (käynnissä) return true
        // Joins any earlier thread that has already ended on its own before a new line is opened.
        pysäytä()
        val muoto = AudioFormat(näytetaajuus.toFloat(), 16, kanavia, true, false)
        val linja = try {
            AudioSystem.getSourceDataLine(muoto).also {
                // The buffer is requested in bytes: 256 frames × 4 buffers × 4 bytes per stereo
                // frame = 4096 bytes.
                it.open(muoto, kehyksiäKerralla * puskureita * muoto.frameSize)
                it.start()
            }
        } catch (e: Exception) {
            // On failure no flag is set and no thread exists, so a later call can try again.
            return false
        }
        puskurinKoko = linja.bufferSize / muoto.frameSize
        jatka = true
        käynnissä = true
        mitattuViive = Double.NaN
        val uusi = Thread({ silmukka(linja, renderöijä) }, "Äänilähtö").apply {
            isDaemon = true
            priority = Thread.MAX_PRIORITY
        }
        säie = uusi
        uusi.start()
        return true
    }

    @Synchronized
    override fun pysäytä() {
        jatka = false
        val vanha = säie ?: return
        säie = null
        // Skips the join when called from the audio thread itself, which would wait on itself;
        // otherwise it waits at most 500 ms.
        if (vanha !== Thread.currentThread()) vanha.join(500)
    }

    private fun silmukka(linja: SourceDataLine, renderöijä: Renderöijä) {
        val kehyksiä = kehyksiäKerralla
        val buf = FloatArray(kehyksiä * kanavia)
        val tavut = ByteArray(buf.size * 2)
        var kirjoitettu = 0L
        var kierros = 0
        try {
            while (jatka) {
                val hostTime = nyt()
                renderöijä.renderöi(buf, kehyksiä, kanavia, näytetaajuus, hostTime)
                // Latency is sampled every eighth block. Example: with 1024 frames written and 512
                // played, the sample is 512 / 48000 ≈ 10.7 ms, and the estimate moves 20% of the
                // way toward it.
                if (kierros++ % 8 == 0) {
                    val odottaa = (kirjoitettu - linja.longFramePosition)
                        .coerceAtLeast(0)
                    val mitattu = odottaa / näytetaajuus
                    val nykyinen = mitattuViive
                    mitattuViive = if (nykyinen.isNaN()) mitattu
                    else nykyinen + 0.2 * (mitattu - nykyinen)
                }
                for (i in buf.indices) {
                    // Clamped to [-1, 1] and scaled to a signed 16-bit sample, then stored low
                    // byte first.
                    val v = (buf[i].coerceIn(-1f, 1f) * 32767f).toInt()
                    tavut[i * 2] = v.toByte()
                    tavut[i * 2 + 1] = (v shr 8).toByte()
                }
                linja.write(tavut, 0, tavut.size) // Blokkaa, kun puskuri on täynnä: luonteva kellon jarru.
                kirjoitettu += kehyksiä
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs on a normal stop or on an error, so käynnissä always ends false and käynnistä
            // can start again.
            käynnissä = false
            linja.stop()
            linja.flush()
            linja.close()
        }
    }
}
