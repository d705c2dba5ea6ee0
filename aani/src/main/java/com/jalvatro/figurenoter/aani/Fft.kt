/*
 * Radix-2 decimation-in-time FFT of one fixed power-of-two size. The constructor precomputes the
 * bit-reversal permutation and half-period cosine and sine tables. eteenpäin reorders both arrays
 * in place, then runs butterfly stages of doubling length, reading twiddles from those tables.
 * vdspItseisarvot feeds a real signal through eteenpäin with zero imaginary part and returns
 * koko/2 doubled magnitudes.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * FFT-ydin, jonka koon on oltava kahden potenssi.
 */
class Fft(val koko: Int) {
    /**
     * For a power of two, the trailing zero count is log2(koko), e.g. 8 gives 3.
     */
    private val bittejä: Int = Integer.numberOfTrailingZeros(koko)
    private val käännetyt: IntArray
    private val kosinit: DoubleArray
    private val sinit: DoubleArray

    init {
        require(koko > 1 && Integer.bitCount(koko) == 1) { "`koko` must be a power of two" }

        käännetyt = IntArray(koko) { käännetty(it, bittejä) }

        // Half a period suffices because every stage reads index j*askel, which stays below
        // koko/2.
        kosinit = DoubleArray(koko / 2) { cos(2.0 * PI * it / koko) }
        sinit = DoubleArray(koko / 2) { sin(2.0 * PI * it / koko) }
    }

    // Tekee kompleksin FFT:n in-place, skaalaamatta
    fun eteenpäin(re: DoubleArray, im: DoubleArray) {
        // bit-reversaalipermutaatio
        for (i in 0 until koko) {
            val j = käännetyt[i]
            // Swapping only when j > i exchanges each pair once; a second swap would undo it.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var pituus = 2
        while (pituus <= koko) {
            val puoli = pituus / 2
            // Table stride, so the stage uses angles 2π·j/pituus; e.g. koko 8, pituus 4 gives
            // askel 2.
            val askel = koko / pituus
            var alku = 0

            while (alku < koko) {
                for (j in 0 until puoli) {
                    val wr = kosinit[j * askel]
                    // The negated sine gives e^(-iθ), the forward transform's sign.
                    val wi = -sinit[j * askel]
                    val a = alku + j
                    val b = a + puoli
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
                alku += pituus
            }
            pituus *= 2
        }
    }

    // Yksipuoliset amplitudit taajuuskomponentteihin; indeksi 0 yhdistää DC- ja Nyquist-komponentin
    fun vdspItseisarvot(signaali: FloatArray): DoubleArray {
        // eteenpäin itself has no size check, so this guards the arrays it indexes.
        require(signaali.size == koko)

        val re = DoubleArray(koko) { signaali[it].toDouble() }
        val im = DoubleArray(koko)
        eteenpäin(re, im)
        val puolet = koko / 2
        val tulos = DoubleArray(puolet)

        for (i in 0 until puolet) {
            tulos[i] = if (i == 0) {
                // For real input, bins 0 and puolet have zero imaginary part, so only their re
                // values enter, and the factor 2 applies here too.
                2 * sqrt(re[0]*re[0] + re[puolet]*re[puolet])
            } else {
                2 * sqrt(re[i]*re[i] + im[i]*im[i])
            }
        }
        return tulos
    }

    private companion object {
        fun käännetty(i: Int, bittejä: Int): Int {
            var x = i
            var r = 0
            repeat(bittejä) {
                // Moves the lowest bit of x into r, e.g. i = 1 with bittejä = 3 gives 4.
                r = (r shl 1) or (x and 1)
                x = x ushr 1
            }
            return r
        }
    }
}
