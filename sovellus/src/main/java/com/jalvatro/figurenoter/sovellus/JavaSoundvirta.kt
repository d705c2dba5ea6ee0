/*
 * Wraps a Java Sound AudioInputStream as a Pcmvirta of signed 16-bit little-endian PCM at the
 * source's own rate and channel count. If no direct conversion exists, it goes through a
 * PCM_SIGNED step first. If setup fails, the stream is closed and the error is rethrown as
 * eiLuettavissa.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Aanivirhe
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem

/** Java Soundin virta muunnettuna 16-bittiseksi little-endian PCM:ksi. */
internal class JavaSoundvirta(alkuperäinen: AudioInputStream, kesto: Double?) : Pcmvirta {
    private val virta: AudioInputStream
    override val näytetaajuus: Double
    override val kanavia: Int
    override val kesto: Double?
    private val tavut: ByteArray

    init {
        var lähde = alkuperäinen
        try {
            val muoto = lähde.format
            val kohde = AudioFormat(muoto.sampleRate, 16, muoto.channels, true, false)
            lähde = when {
                muoto.matches(kohde) -> lähde
                AudioSystem.isConversionSupported(kohde, muoto) ->
                    AudioSystem.getAudioInputStream(kohde, lähde)
                // kaksivaiheinen muunnos: ensin PCM_SIGNED, tarvittaessa kohdemuotoon
                else -> AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, lähde)
                    .let { esipurku ->
                        if (esipurku.format.matches(kohde)) esipurku
                        else AudioSystem.getAudioInputStream(kohde, esipurku)
                    }
            }
            näytetaajuus = muoto.sampleRate.toDouble()
            kanavia = muoto.channels
            // A given duration wins. Otherwise the original stream's frameLength is divided by
            // frameRate, so 441000 frames at 44100 give 10.0 s, and an unknown length gives null.
            this.kesto = kesto ?: alkuperäinen.frameLength
                .takeIf { it > 0 && muoto.frameRate > 0 }
                ?.let { it / muoto.frameRate.toDouble() }
            if (näytetaajuus <= 0 || kanavia <= 0) throw Aanivirhe.eiLuettavissa
            this.virta = lähde
        } catch (e: Exception) {
            lähde.close()
            throw Aanivirhe.eiLuettavissa
        }
        // The buffer holds 16384 bytes per channel, so stereo reads up to 32768 bytes, which is
        // 8192 frames.
        tavut = ByteArray(16384 * kanavia)
    }

    override fun lue(): ByteArray? {
        val n = virta.readNBytes(tavut, 0, tavut.size)
        // A read of 0 bytes means end of stream and gives null. Otherwise a copy is returned
        // because the buffer is reused.
        return if (n > 0) tavut.copyOf(n) else null
    }

    override fun close() = virta.close()
}
