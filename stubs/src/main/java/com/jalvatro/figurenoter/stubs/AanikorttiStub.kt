/*
 * STAND-IN, not part of the program: a sound card for machines that have none.
 *
 * A javax.sound.sampled mixer, registered in META-INF/services/javax.sound.sampled.spi.MixerProvider,
 * so it is there whenever stubs/ is on the program's class path. The JDK lists class-path providers
 * before its own, so AudioSystem.getLine / getSourceDataLine / getClip land here with no option; to
 * name it as the default anyway: -Djavax.sound.sampled.SourceDataLine=com.jalvatro.figurenoter.stubs.AanikorttiStub
 * (likewise javax.sound.sampled.TargetDataLine and javax.sound.sampled.Clip).
 *
 * - Output line (SourceDataLine) and Clip: 16-bit PCM. Once started they take the samples at the
 *   format's frame rate: write() blocks while the buffer is full and the frame position advances
 *   with the clock, as on a sound card. What they play goes into a new WAV file (its header kept up
 *   to date) in the folder named by the system property figurenoter.stubs.wavKansio or the
 *   environment variable FIGURENOTER_STUB_WAV_KANSIO (default: <java.io.tmpdir>/figurenoter-aanikortti),
 *   named linja-*.wav for output lines and leike-*.wav for clips.
 * - Input line (TargetDataLine, the microphone): exists only when figurenoter.stubs.mikrofoni /
 *   FIGURENOTER_STUB_MIKROFONI names a WAV file. After start() it gives that file's samples
 *   (converted to the opened format) at real-time pace; once all are read, read() returns -1.
 * Only the members the program calls do work; the others throw UnsupportedOperationException.
 */
package com.jalvatro.figurenoter.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.TRUNCATE_EXISTING
import java.nio.file.StandardOpenOption.WRITE
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineEvent
import javax.sound.sampled.LineListener
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.ceil
import kotlin.math.min

private const val NS = AudioSystem.NOT_SPECIFIED

private fun asetus(ominaisuus: String, ympäristö: String): String? =
    System.getProperty(ominaisuus) ?: System.getenv(ympäristö)

private fun eiKäytössä(): Nothing = throw UnsupportedOperationException("not used by the program; not stood in")

/** 16-bit signed PCM, any rate and channel count, either byte order. */
private val MUODOT = arrayOf(false, true).map {
    AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS.toFloat(), 16, NS, NS, NS.toFloat(), it)
}.toTypedArray()

private fun tiedot(luokka: Class<*>) = DataLine.Info(luokka, MUODOT, NS, NS)

private val TIEDOT = object : Mixer.Info(
    "Figurenoter stand-in sound card", "Figurenoter stubs",
    "Output lines and clips into WAV files, microphone from a WAV file", "1.0",
) {}

/** The provider that the service file names. */
class AanikorttiStub : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(TIEDOT)

    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == null || info == TIEDOT) Aanikortti else throw IllegalArgumentException("$info")
}

object Aanikortti : Mixer {
    override fun getMixerInfo(): Mixer.Info = TIEDOT
    override fun getSourceLineInfo(): Array<Line.Info> =
        arrayOf(tiedot(SourceDataLine::class.java), tiedot(Clip::class.java))
    override fun getTargetLineInfo(): Array<Line.Info> =
        if (asetus("figurenoter.stubs.mikrofoni", "FIGURENOTER_STUB_MIKROFONI") == null) arrayOf()
        else arrayOf(tiedot(TargetDataLine::class.java))
    override fun isLineSupported(info: Line.Info): Boolean =
        (getSourceLineInfo() + getTargetLineInfo()).any { info.matches(it) }
    override fun getMaxLines(info: Line.Info): Int = if (isLineSupported(info)) NS else 0

    override fun getLine(info: Line.Info): Line {
        require(isLineSupported(info)) { "not supported: $info" }
        return when (info.lineClass) {
            Clip::class.java -> Leike()
            TargetDataLine::class.java -> Tulolinja()
            else -> Lähtölinja("linja")
        }
    }

    override fun getSourceLineInfo(info: Line.Info): Array<Line.Info> = eiKäytössä()
    override fun getTargetLineInfo(info: Line.Info): Array<Line.Info> = eiKäytössä()
    override fun getSourceLines(): Array<Line> = eiKäytössä()
    override fun getTargetLines(): Array<Line> = eiKäytössä()
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean) = eiKäytössä()
    override fun unsynchronize(lines: Array<out Line>?) = eiKäytössä()
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean): Boolean = eiKäytössä()
    override fun getLineInfo(): Line.Info = eiKäytössä()
    override fun open() = eiKäytössä()
    override fun close() = eiKäytössä()
    override fun isOpen(): Boolean = eiKäytössä()
    override fun getControls(): Array<javax.sound.sampled.Control> = eiKäytössä()
    override fun isControlSupported(control: javax.sound.sampled.Control.Type?): Boolean = eiKäytössä()
    override fun getControl(control: javax.sound.sampled.Control.Type?): javax.sound.sampled.Control = eiKäytössä()
    override fun addLineListener(listener: LineListener?) = eiKäytössä()
    override fun removeLineListener(listener: LineListener?) = eiKäytössä()
}

/** A data line with a clock that runs at the format's frame rate while the line is started. */
private abstract class PcmLinja : DataLine {
    protected val lukko = Object()
    @Volatile protected var auki = false
    @Volatile protected var käy = false
    protected lateinit var muoto: AudioFormat
    protected var koko = 0
    protected var kehys = 0
    private var kertynyt = 0.0
    private var alkoi = 0L

    /** Frames the clock has run through while started. */
    protected fun kello(): Double =
        kertynyt + if (käy) (System.nanoTime() - alkoi) * muoto.frameRate / 1e9 else 0.0

    protected fun asetaKello(kehyksiä: Double) {
        kertynyt = kehyksiä
        alkoi = System.nanoTime()
    }

    /** Brings the line up to the clock; called holding [lukko]. */
    protected open fun kulje() {}

    /** Waits, holding [lukko], about as long as the clock takes for [kehyksiä] frames. */
    protected fun odota(kehyksiä: Double) =
        lukko.wait(ceil(kehyksiä / muoto.frameRate * 1000).toLong().coerceAtLeast(1))

    protected fun avaa(muoto: AudioFormat, puskuri: Int) {
        check(!auki) { "already open" }
        require(MUODOT.any { muoto.matches(it) } && muoto.frameRate > 0 && muoto.channels > 0) { "$muoto" }
        this.muoto = muoto
        kehys = muoto.frameSize
        // Whole frames; half a second when no size is asked for.
        koko = ((if (puskuri > 0) puskuri else (muoto.frameRate / 2).toInt() * kehys) / kehys * kehys)
            .coerceAtLeast(kehys)
        kertynyt = 0.0
        auki = true
    }

    override fun start() = synchronized(lukko) {
        if (auki && !käy) {
            alkoi = System.nanoTime()
            käy = true
            lukko.notifyAll()
        }
    }

    override fun stop() = synchronized(lukko) {
        if (käy) {
            kulje()
            kertynyt = kello()
            käy = false
            lukko.notifyAll()
        }
    }

    override fun close() = synchronized(lukko) {
        stop()
        auki = false
        suljettu()
        lukko.notifyAll()
    }

    protected open fun suljettu() {}

    override fun isOpen() = auki
    override fun isRunning() = käy
    override fun getBufferSize() = koko
    override fun getFormat() = muoto

    override fun isActive(): Boolean = eiKäytössä()
    override fun getFramePosition(): Int = eiKäytössä()
    override fun getMicrosecondPosition(): Long = eiKäytössä()
    override fun getLevel(): Float = eiKäytössä()
    override fun getLineInfo(): Line.Info = eiKäytössä()
    override fun open() = eiKäytössä()
    override fun getControls(): Array<javax.sound.sampled.Control> = eiKäytössä()
    override fun isControlSupported(control: javax.sound.sampled.Control.Type?): Boolean = eiKäytössä()
    override fun getControl(control: javax.sound.sampled.Control.Type?): javax.sound.sampled.Control = eiKäytössä()
    override fun addLineListener(listener: LineListener?) = eiKäytössä()
    override fun removeLineListener(listener: LineListener?) = eiKäytössä()
}

private val tiedostoja = AtomicInteger()

/** The speaker: queued bytes leave at the clock's pace into a WAV file. */
private class Lähtölinja(private val nimi: String) : PcmLinja(), SourceDataLine {
    private var jono = ByteArray(0)
    private var määrä = 0
    private var soitettu = 0L
    private var wav: WavTiedosto? = null

    override fun open(format: AudioFormat, bufferSize: Int) = synchronized(lukko) {
        avaa(format, bufferSize)
        jono = ByteArray(koko)
        määrä = 0
        soitettu = 0
        val kansio = File(asetus("figurenoter.stubs.wavKansio", "FIGURENOTER_STUB_WAV_KANSIO")
            ?: File(System.getProperty("java.io.tmpdir"), "figurenoter-aanikortti").path)
        kansio.mkdirs()
        wav = WavTiedosto(File(kansio, "$nimi-${System.currentTimeMillis()}-${tiedostoja.incrementAndGet()}.wav"), format)
    }

    override fun kulje() {
        val n = min(kello().toLong() - soitettu, (määrä / kehys).toLong()).toInt() * kehys
        if (n > 0) {
            wav?.kirjoita(jono, n)
            System.arraycopy(jono, n, jono, 0, määrä - n)
            määrä -= n
            soitettu += n / kehys
        }
        // Ran dry: the card waits for data, its clock does not run ahead.
        if (määrä == 0 && käy) asetaKello(soitettu.toDouble())
    }

    override fun write(b: ByteArray, off: Int, len: Int): Int = synchronized(lukko) {
        require(len % kehys == 0) { "not whole frames: $len" }
        var tehty = 0
        while (tehty < len && auki) {
            kulje()
            val n = min(koko - määrä, len - tehty)
            if (n > 0) {
                System.arraycopy(b, off + tehty, jono, määrä, n)
                määrä += n
                tehty += n
            } else if (!käy) break
            else odota(min(len - tehty, koko).toDouble() / kehys)
        }
        tehty
    }

    override fun drain() = synchronized(lukko) {
        while (true) {
            kulje()
            if (!auki || !käy || määrä == 0) break
            odota(määrä.toDouble() / kehys)
        }
    }

    override fun flush() = synchronized(lukko) {
        kulje()
        määrä = 0
        lukko.notifyAll()
    }

    override fun getLongFramePosition(): Long = synchronized(lukko) {
        kulje()
        soitettu
    }

    override fun suljettu() {
        wav?.close()
        wav = null
    }

    override fun open(format: AudioFormat) = eiKäytössä()
    override fun available(): Int = eiKäytössä()
}

/** The microphone: the named WAV file's bytes become readable at the clock's pace. */
private class Tulolinja : PcmLinja(), TargetDataLine {
    private var data = ByteArray(0)
    private var luettu = 0

    override fun open(format: AudioFormat, bufferSize: Int) = synchronized(lukko) {
        val nimi = asetus("figurenoter.stubs.mikrofoni", "FIGURENOTER_STUB_MIKROFONI")
            ?: throw LineUnavailableException("no microphone: figurenoter.stubs.mikrofoni is not set")
        data = try {
            AudioSystem.getAudioInputStream(File(nimi)).use { virta ->
                (if (virta.format.matches(format)) virta else AudioSystem.getAudioInputStream(format, virta))
                    .readAllBytes()
            }
        } catch (e: Exception) {
            throw LineUnavailableException("$nimi: $e")
        }
        avaa(format, bufferSize)
        luettu = 0
    }

    private fun saatu(): Int = min(kello().toLong() * kehys, data.size.toLong()).toInt()

    override fun available(): Int = synchronized(lukko) { min(saatu() - luettu, koko) }

    override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lukko) {
        require(len % kehys == 0) { "not whole frames: $len" }
        while (auki && käy && saatu() - luettu < len && saatu() < data.size) {
            odota((len - (saatu() - luettu)).toDouble() / kehys)
        }
        val n = min(saatu() - luettu, len)
        // The file has been played to its end: the input has ended.
        if (n == 0 && luettu == data.size) return -1
        System.arraycopy(data, luettu, b, off, n)
        luettu += n
        n
    }

    override fun open(format: AudioFormat) = eiKäytössä()
    override fun drain() = eiKäytössä()
    override fun flush() = eiKäytössä()
    override fun getLongFramePosition(): Long = eiKäytössä()
}

/** Listen-back: plays its data through an output line of its own on a thread, then reports STOP. */
private class Leike : Clip {
    private val linja = Lähtölinja("leike")
    private val kuuntelijat = CopyOnWriteArrayList<LineListener>()
    private val soi = AtomicBoolean(false)
    private var data = ByteArray(0)
    @Volatile private var kohta = 0

    private fun ilmoita(tyyppi: LineEvent.Type) =
        kuuntelijat.forEach { it.update(LineEvent(this, tyyppi, linja.longFramePosition)) }

    override fun open(stream: AudioInputStream) {
        data = stream.readAllBytes()
        linja.open(stream.format, (stream.format.frameRate / 10).toInt() * stream.format.frameSize)
        kohta = 0
        ilmoita(LineEvent.Type.OPEN)
    }

    override fun addLineListener(listener: LineListener) {
        kuuntelijat += listener
    }

    override fun start() {
        if (!linja.isOpen || !soi.compareAndSet(false, true)) return
        linja.start()
        ilmoita(LineEvent.Type.START)
        Thread({
            while (soi.get() && kohta < data.size) {
                kohta += linja.write(data, kohta, min(data.size - kohta, linja.bufferSize))
            }
            if (kohta >= data.size) linja.drain()
            pysähdy()
        }, "leike").apply { isDaemon = true }.start()
    }

    private fun pysähdy() {
        if (soi.compareAndSet(true, false)) {
            linja.stop()
            ilmoita(LineEvent.Type.STOP)
        }
    }

    override fun stop() = pysähdy()

    override fun close() {
        if (!linja.isOpen) return
        pysähdy()
        linja.close()
        ilmoita(LineEvent.Type.CLOSE)
    }

    override fun open(format: AudioFormat?, data: ByteArray?, offset: Int, bufferSize: Int) = eiKäytössä()
    override fun getFrameLength(): Int = eiKäytössä()
    override fun getMicrosecondLength(): Long = eiKäytössä()
    override fun setFramePosition(frames: Int) = eiKäytössä()
    override fun setMicrosecondPosition(microseconds: Long) = eiKäytössä()
    override fun setLoopPoints(start: Int, end: Int) = eiKäytössä()
    override fun loop(count: Int) = eiKäytössä()
    override fun drain() = eiKäytössä()
    override fun flush() = eiKäytössä()
    override fun isRunning(): Boolean = eiKäytössä()
    override fun isActive(): Boolean = eiKäytössä()
    override fun getFormat(): AudioFormat = eiKäytössä()
    override fun getBufferSize(): Int = eiKäytössä()
    override fun available(): Int = eiKäytössä()
    override fun getFramePosition(): Int = eiKäytössä()
    override fun getLongFramePosition(): Long = eiKäytössä()
    override fun getMicrosecondPosition(): Long = eiKäytössä()
    override fun getLevel(): Float = eiKäytössä()
    override fun getLineInfo(): Line.Info = eiKäytössä()
    override fun open() = eiKäytössä()
    override fun isOpen(): Boolean = eiKäytössä()
    override fun getControls(): Array<javax.sound.sampled.Control> = eiKäytössä()
    override fun isControlSupported(control: javax.sound.sampled.Control.Type?): Boolean = eiKäytössä()
    override fun getControl(control: javax.sound.sampled.Control.Type?): javax.sound.sampled.Control = eiKäytössä()
    override fun removeLineListener(listener: LineListener?) = eiKäytössä()
}

/** A 16-bit PCM WAV file written piece by piece; the header's sizes are updated after each piece. */
private class WavTiedosto(tiedosto: File, private val muoto: AudioFormat) : AutoCloseable {
    private val kanava = FileChannel.open(tiedosto.toPath(), CREATE, WRITE, TRUNCATE_EXISTING)
    private var tavuja = 0

    init {
        val otsake = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        otsake.put("RIFF".toByteArray()).putInt(36).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(muoto.channels.toShort()).putInt(muoto.sampleRate.toInt())
            .putInt(muoto.sampleRate.toInt() * muoto.frameSize).putShort(muoto.frameSize.toShort())
            .putShort(16).put("data".toByteArray()).putInt(0)
        kanava.write(otsake.flip(), 0)
    }

    fun kirjoita(b: ByteArray, n: Int) {
        val pala = b.copyOf(n)
        // WAV is little-endian.
        if (muoto.isBigEndian) for (i in 0 until n step 2) pala[i] = b[i + 1].also { pala[i + 1] = b[i] }
        kanava.write(ByteBuffer.wrap(pala), 44L + tavuja)
        tavuja += n
        fun koko(arvo: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0, arvo)
        kanava.write(koko(36 + tavuja), 4)
        kanava.write(koko(tavuja), 40)
    }

    override fun close() = kanava.close()
}
