/*
 * Opens an audio file for decoding by checking its first 12 bytes: MP4 goes to Mp4virta, FLAC and
 * MP3 to their Java Sound readers wrapped in JavaSoundvirta, and anything else to JavaSoundvirta
 * directly. The constructor opens the file once and reads one chunk to prove it decodes and to get
 * the duration. Each lue call opens a fresh stream, turns every 16-bit chunk into mono, resamples
 * it and hands the pieces to the caller. Failures become Aanivirhe.eiLuettavissa, and an Aanivirhe
 * that is already thrown passes through unchanged.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Uudelleennäytteistäjä
import com.jalvatro.figurenoter.aani.Äänitiedosto
import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import javax.sound.sampled.spi.AudioFileReader
import net.sourceforge.jaad.SampleBuffer
import net.sourceforge.jaad.aac.Decoder
import net.sourceforge.jaad.mp4.MP4Container
import net.sourceforge.jaad.mp4.MP4InputStream
import net.sourceforge.jaad.mp4.api.AudioTrack
import net.sourceforge.jaad.mp4.api.Type
import org.jflac.sound.spi.FlacAudioFileReader

/**
 * Työpöytäversion äänitiedosto: MP4 omalla lukijallaan, FLAC ja MP3
 * erillisillä lukijoilla ja muut muodot Java Soundin kautta.
 */
class DesktopÄänitiedosto(override val nimi: String) : Äänitiedosto {

    /**
     * Must stay above kesto, because kesto's initializer calls avaa, which reads tiedosto, and
     * property initializers run in declaration order.
     */
    private val tiedosto = File(nimi)

    // tiedoston muoto alkutavujen perusteella
    enum class Säiliö { mp4, flac, mp3, muu }

    /**
     * A null first chunk means nothing decodes, so construction fails. A null duration is allowed,
     * but a zero or negative one is not.
     */
    override val kesto: Double? = avaa().use { virta ->
        if (virta.lue() == null) throw Aanivirhe.eiLuettavissa
        virta.kesto
    }.also {
        // nollan tai negatiivisen keston tiedosto hylätään
        if (it != null && it <= 0.0) throw Aanivirhe.eiLuettavissa
    }

    private fun avaa(): Pcmvirta {
        val alku = try {
            FileInputStream(tiedosto).use { it.readNBytes(12) }
        } catch (e: Exception) {
            throw Aanivirhe.eiLuettavissa
        }
        return try {
            when (tunnista(alku)) {
                Säiliö.mp4 -> Mp4virta(tiedosto)
                Säiliö.flac -> purettu(FlacAudioFileReader())
                Säiliö.mp3 -> purettu(MpegAudioFileReader())
                Säiliö.muu -> JavaSoundvirta(javaSoundVirta(tiedosto), null)
            }
        } catch (e: Aanivirhe) {
            throw e
        } catch (e: Exception) {
            throw Aanivirhe.eiLuettavissa
        }
    }

    private fun purettu(lukija: AudioFileReader): Pcmvirta {
        // kesto otsikon ominaisuuksista, jos lukija antaa sen
        val mikrosekunteja = runCatching {
            // The value is read as microseconds, so 180_000_000 gives 180.0 s. A missing or
            // non-Long value leaves null, and JavaSoundvirta then falls back to the frame length.
            lukija.getAudioFileFormat(tiedosto).properties()["duration"] as? Long
        }.getOrNull()
        return JavaSoundvirta(lukija.getAudioInputStream(tiedosto),
            mikrosekunteja?.let { it / 1_000_000.0 })
    }

    // purkaa tiedoston monoksi, uudelleennäytteistää ja antaa sen paloina käsittelijälle
    override fun lue(käsittele: (FloatArray) -> Unit) {
        // Each call opens its own stream, so lue can run more than once, and use closes the stream
        // even if the callback throws.
        avaa().use { virta ->
            val näytteistäjä = Uudelleennäytteistäjä(virta.näytetaajuus)
            var yhteensä = 0
            while (true) {
                val tavut = try {
                    virta.lue()
                } catch (e: Aanivirhe) {
                    throw e
                } catch (e: Exception) {
                    throw Aanivirhe.eiLuettavissa
                } ?: break
                val mono = Uudelleennäytteistäjä.monoksi(
                    Uudelleennäytteistäjä.pcm16(tavut), virta.kanavia)
                val pala = näytteistäjä.syötä(mono)
                // Empty pieces from the resampler are skipped, and only delivered samples are
                // counted.
                if (pala.isNotEmpty()) { yhteensä += pala.size; käsittele(pala) }
            }
            val loput = näytteistäjä.lopeta()
            if (loput.isNotEmpty()) käsittele(loput)
            // A file that yields no samples at all is rejected, but only after every piece has
            // already gone to the callback.
            if (yhteensä + loput.size == 0) throw Aanivirhe.eiLuettavissa
        }
    }

    companion object {
        /**
         * Order matters: ftyp at offset 4 is tested first. For example, a file starting FF FB has
         * the sync bits set and gives mp3, and a file starting with ID3 is mp3 by its tag. If the
         * array is too short, ascii returns false instead of indexing past the end.
         */
        fun tunnista(alku: ByteArray): Säiliö {
            fun ascii(kohta: Int, teksti: String) =
                alku.size >= kohta + teksti.length &&
                    teksti.indices.all { alku[kohta + it] == teksti[it].code.toByte() }
            return when {
                ascii(4, "ftyp") -> Säiliö.mp4
                ascii(0, "fLaC") -> Säiliö.flac
                ascii(0, "ID3") -> Säiliö.mp3
                // suora MPEG-kehyksen synkka
                alku.size >= 2 && alku[0] == 0xFF.toByte() &&
                    (alku[1].toInt() and 0xE0) == 0xE0 -> Säiliö.mp3
                else -> Säiliö.muu
            }
        }
    }
}

/** M4A/MP4-tiedoston ensimmäinen AAC-ääniraita purettuna JAADilla 16-bittiseksi little-endian PCM:ksi. */
internal class Mp4virta(tiedosto: File) : Pcmvirta {
    private val lähde = RandomAccessFile(tiedosto, "r")
    private val raita: AudioTrack
    private val purkaja: Decoder
    private val puskuri = SampleBuffer().apply { isBigEndian = false }
    override val näytetaajuus: Double
    override val kanavia: Int
    override val kesto: Double?
    // Ensimmäinen purettu pala luetaan jo avattaessa, koska vasta se kertoo todellisen
    // näytetaajuuden ja kanavamäärän.
    private var ensimmäinen: ByteArray?

    init {
        try {
            val elokuva = MP4Container(MP4InputStream.open(lähde)).movie
            // Only the first audio track is used, so a file with none, or whose first track is not
            // an AudioTrack, fails.
            raita = elokuva.getTracks(Type.AUDIO).firstOrNull() as? AudioTrack ?: throw Aanivirhe.eiLuettavissa
            purkaja = Decoder.create(raita.decoderSpecificInfo.data)
            kesto = elokuva.duration.takeIf { it > 0 }
            ensimmäinen = pura() ?: throw Aanivirhe.eiLuettavissa
            näytetaajuus = puskuri.sampleRate.toDouble()
            kanavia = puskuri.channels
            if (näytetaajuus <= 0 || kanavia <= 0) throw Aanivirhe.eiLuettavissa
        } catch (e: Exception) {
            // Any failure, including an Aanivirhe thrown above, closes the file and is rethrown as
            // eiLuettavissa.
            lähde.close()
            throw Aanivirhe.eiLuettavissa
        }
    }

    /** Purkaa seuraavan kehyksen; null, kun kehyksiä ei enää ole. */
    private fun pura(): ByteArray? {
        while (raita.hasMoreFrames()) {
            val kehys = raita.readNextFrame() ?: return null
            purkaja.decodeFrame(kehys.data, puskuri)
            // Frames that decode to nothing are skipped, and the copy keeps returned chunks apart
            // from puskuri's array.
            if (puskuri.data.isNotEmpty()) return puskuri.data.copyOf()
        }
        return null
    }

    /**
     * The chunk decoded in init is returned once and then cleared, and after that decoding
     * continues from the next frame.
     */
    override fun lue(): ByteArray? = ensimmäinen?.also { ensimmäinen = null } ?: pura()

    override fun close() = lähde.close()
}
