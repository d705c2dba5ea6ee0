/*
 * Converts a stream of float sample blocks from one rate to another. Each block goes first through
 * suodata, which low-passes it with a 31-tap filter only when downsampling, using history kept
 * across blocks and dropping the filter delay. It then goes through interpoloi, which reads values
 * at fractional positions spaced askel apart and carries the position and last sample into the
 * next call. Call syötä any number of times, then lopeta once; after that both fail their check.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Lohkoittainen uudelleennäytteistys lähtötaajuudelta kohdetaajuudelle (oletus 22050 Hz).
 * Alasnäytteistettäessä signaali suodatetaan ensin ikkunoidulla sinc-alipäästöllä,
 * sitten näytteet haetaan lineaarisella interpoloinnilla.
 */
class Uudelleennäytteistäjä(
    val lähtötaajuus: Double,
    val kohdetaajuus: Double = 22050.0,
) {
    init {
        require(lähtötaajuus > 0 && kohdetaajuus > 0)
    }

    /**
     * Input samples per output sample: 44100 → 22050 gives 2.0, so every second input sample is
     * read.
     */
    private val askel = lähtötaajuus / kohdetaajuus
    // Alipäästö vain alasnäytteistettäessä; rajataajuus 0.45 × kohdetaajuus.
    private val suodin = if (lähtötaajuus > kohdetaajuus * (1 + 1e-4)) {
        // Cutoff in cycles per input sample: for 44100 → 22050 this is 22050 × 0.45 / 44100 =
        // 0.225.
        alipäästö(kohdetaajuus * 0.45 / lähtötaajuus)
    } else null
    // Suotimen viive näytteinä; näin monta ensimmäistä suodatettua näytettä ohitetaan.
    private val viive = suodin?.size?.minus(1)?.div(2) ?: 0
    // Edellisten palojen viimeiset näytteet suotimen muistina.
    private val historia = FloatArray((suodin?.size ?: 1) - 1)
    /**
     * With 31 taps the delay is 15, and it may take several small blocks before all of it is
     * dropped.
     */
    private var ohitettavia = viive

    private var paikka = 0.0
    private var edellinen: Float? = null
    private var lopetettu = false

    fun syötä(pala: FloatArray): FloatArray {
        check(!lopetettu)
        return interpoloi(suodata(pala))
    }

    /** Lopetus: syötetään suotimen viiveen verran nollia, jotta suotimen häntä saadaan ulos,
        * ja palautetaan loput näytteet.
    */
    fun lopeta(): FloatArray {
        check(!lopetettu)
        // The viive zeros push out the filter's last outputs, balancing the samples dropped at the
        // start.
        val loput = interpoloi(suodata(FloatArray(viive)))
        lopetettu = true
        // Jos lukupaikka osui täsmälleen viimeiseen näytteeseen, se lisätään loppuun.
        return if (edellinen != null && paikka < 1e-9) loput + edellinen!! else loput
    }

    private fun suodata(pala: FloatArray): FloatArray {
        // With no filter (upsampling or equal rates), blocks pass through unchanged and nothing is
        // skipped.
        val h = suodin ?: return pala
        val n = historia.size
        val tulos = FloatArray(pala.size)
        for (i in pala.indices) {
            var summa = 0f
            for (k in h.indices) {
                val j = i - k
                // A negative j reads from history, so j = -1 gives historia[n-1], the newest
                // stored input.
                summa += h[k] * (if (j >= 0) pala[j] else historia[n + j])
            }
            tulos[i] = summa
        }
        if (pala.size >= n) {
            pala.copyInto(historia, 0, pala.size - n, pala.size)
        } else {
            // With n = 30 and a 10-sample block, entries 10..29 shift to 0..19 and the block fills
            // 20..29.
            historia.copyInto(historia, 0, pala.size)
            pala.copyInto(historia, n - pala.size)
        }
        if (ohitettavia == 0) return tulos
        val pois = minOf(ohitettavia, tulos.size)
        ohitettavia -= pois
        return tulos.copyOfRange(pois, tulos.size)
    }

    private fun interpoloi(pala: FloatArray): FloatArray {
        if (pala.isEmpty()) return pala
        // The previous block's last sample is put in front as x[0], so paikka counts from it and
        // interpolation works across the boundary.
        val x = edellinen?.let { FloatArray(pala.size + 1).also { z -> z[0] = it; pala.copyInto(z, 1) } } ?: pala
        val viimeinen = x.size - 1
        // Holds floor((viimeinen - paikka) / askel) + 1 outputs plus one spare; the buffer is
        // doubled if rounding exceeds that.
        var tulosPuskuri = FloatArray(((viimeinen - paikka) / askel).toInt().coerceAtLeast(0) + 2)
        var määrä = 0
        // With paikka 0, askel 2 and viimeinen 10, outputs come at 0, 2, 4, 6 and 8. Position 10
        // is left for the next block.
        while (paikka < viimeinen) {
            val i = floor(paikka).toInt()
            val osuus = (paikka - i).toFloat()
            if (määrä == tulosPuskuri.size) tulosPuskuri = tulosPuskuri.copyOf(määrä * 2)
            tulosPuskuri[määrä++] = x[i] + (x[i + 1] - x[i]) * osuus
            paikka += askel
        }
        // In that example paikka ends at 10 and becomes 0. The next block's x[0] is then read
        // first, or lopeta appends it.
        paikka -= viimeinen
        edellinen = x[viimeinen]
        return tulosPuskuri.copyOf(määrä)
    }

    companion object {
        /** Alipäästösuotimen kertoimien määrä. */
        const val kertoimia = 31

        /** 16-bittinen little-endian PCM liukuluvuiksi välille [-1, 1). */
        fun pcm16(tavut: ByteArray, alku: Int = 0, pituus: Int = tavut.size - alku): FloatArray {
            val n = pituus / 2
            return FloatArray(n) { i ->
                val lo = tavut[alku + 2 * i].toInt() and 0xFF
                // The high byte keeps its sign; -32768 maps to -1.0 and 32767 to just below 1.
                val hi = tavut[alku + 2 * i + 1].toInt()
                ((hi shl 8) or lo).toShort() / 32768f
            }
        }

        /** Lomitetut kanavat keskiarvoksi yhdeksi kanavaksi. */
        fun monoksi(lomitettu: FloatArray, kanavia: Int, kehyksiä: Int = lomitettu.size / kanavia): FloatArray {
            require(kanavia > 0)
            if (kanavia == 1) return lomitettu.copyOf(kehyksiä)
            return FloatArray(kehyksiä) { i ->
                var summa = 0f
                for (k in 0 until kanavia) summa += lomitettu[i * kanavia + k]
                summa / kanavia
            }
        }

        /** Blackman-ikkunoitu sinc-alipäästö, kertoimet normalisoitu summaan 1. */
        internal fun alipäästö(raja: Double): FloatArray {
            val m = kertoimia - 1
            return DoubleArray(kertoimia) { i ->
                val x = i - m / 2.0
                val sinc = if (x == 0.0) 2 * raja else sin(2 * PI * raja * x) / (PI * x)
                // The Blackman window is zero at i = 0 and i = m, tapering the symmetric sinc
                // around index 15.
                val ikkuna = 0.42 - 0.5 * cos(2 * PI * i / m) + 0.08 * cos(4 * PI * i / m)
                sinc * ikkuna
            }.let { h -> val summa = h.sum(); FloatArray(kertoimia) { (h[it] / summa).toFloat() } }
        }
    }
}
