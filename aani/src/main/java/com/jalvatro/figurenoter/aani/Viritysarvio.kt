package com.jalvatro.figurenoter.aani

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sin

/**
 * Viritysarvio: spektrihuippujen poikkeama lähimmästä tasavireisestä sävelestä (A4 = 440 Hz)
 * kulmana yksikköympyrällä, huippujen amplitudeilla painotettuna summavektorina (x, y).
 */
data class Viritysarvio(
    private val x: Double = 0.0,
    private val y: Double = 0.0,
) {
    /** Lisää yhden amplitudispektrin huiput arvioon näytetaajuudella [näytetaajuus]
     * ja palauttaa uuden arvion.
     */
    fun lisää(amplitudit: FloatArray, näytetaajuus: Double): Viritysarvio {
        val ikkuna = amplitudit.size * 2
        if (amplitudit.size < 2) return this
        var huippu = amplitudit[1]
        for (k in 2 until amplitudit.size) if (amplitudit[k] > huippu) huippu = amplitudit[k]
        // The negated test also returns on NaN.
        if (!(huippu > 1e-4f)) return this
        var uusiX = x
        var uusiY = y
        // Mukaan vain paikalliset huiput, jotka ylittävät 10 % suurimmasta.
        for (k in 2 until amplitudit.size - 1) {
            if (!(amplitudit[k] > huippu * 0.1f)) continue
            // A flat top counts once.
            if (!(amplitudit[k] > amplitudit[k - 1] && amplitudit[k] >= amplitudit[k + 1])) continue
            // Huipun tarkka paikka parabolisella interpoloinnilla log-amplitudeista.
            val vasen = ln(amplitudit[k - 1] + 1e-9f)
            val keski = ln(amplitudit[k])
            val oikea = ln(amplitudit[k + 1] + 1e-9f)
            val nimittäjä = vasen - 2 * keski + oikea
            val siirros = if (nimittäjä == 0f) 0.0 else (0.5f * (vasen - oikea) / nimittäjä).toDouble()
            // Example: k = 10, 22050 Hz, 1024 amplitudes gives 10 × 22050 / 2048 ≈ 107.7 Hz.
            val taajuus = (k + siirros) * näytetaajuus / ikkuna
            if (taajuus !in 80.0..2000.0) continue
            val puolisävelet = 12 * log2(taajuus / 440)
            // The semitone fraction spans the full circle, so +0.5 and -0.5 coincide and the
            // vector sum handles the wrap.
            val kulma = 2 * PI * (puolisävelet - puolisävelet.pyöristetty())
            uusiX += amplitudit[k] * cos(kulma)
            uusiY += amplitudit[k] * sin(kulma)
        }
        return Viritysarvio(uusiX, uusiY)
    }

    /** Keskimääräinen poikkeama tasavireestä sentteinä (±50). */
    val senttejä: Double
        get() = if (x == 0.0 && y == 0.0) 0.0 else atan2(y, x) / (2 * PI) * 100
}
