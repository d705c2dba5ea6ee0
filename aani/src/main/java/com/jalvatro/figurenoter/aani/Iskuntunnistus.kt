/*
 * Estimates a tempo and beat times from the per-frame spectral flux of analysis frames. `tunnista`
 * takes the flux values, gets a tempo from their autocorrelation, then picks beat frames by
 * dynamic programming and scales them to seconds. `tempo`, `iskut` and `sovita` each start from
 * the same `normalisoitu` flux. `tasainen` builds an even grid, and `sovita` looks for the grid
 * offset whose beats land on flux peaks. No state is shared between calls.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.sqrt

private const val REUNA = 0.25
/**
 * Weights 1, 2, 3, 2, 1 divided by their sum 9, so the smoothing kernel in `tempo` keeps the
 * overall scale of the flux.
 */
private val TEMPON_OHJEKETJU = listOf(1.0, 2.0, 3.0, 2.0, 1.0).map { it / listOf(1.0, 2.0, 3.0, 2.0, 1.0).sum() }

/**
 * Tunnistaa äänitteen iskut ja tempon vuon perusteella: tempo arvioidaan
 * vuon autokorrelaatiosta ja iskut haetaan dynaamisella ohjelmoinnilla.
 */
object Iskuntunnistus {

    data class Tulos(val iskut: List<Double>, val tempo: Double)

    /** Mahdollisten tempojen alue lyönteinä minuutissa. */
    val tempoalue: ClosedFloatingPointRange<Double> = 50.0..220.0

    /** Oletustempo: jos rytmistä ei saada selvää päätä, tämä on arvaus. */
    const val suosikkitempo = 100.0

    /** Tempopainotuksen leveys oktaaveina suosikkitempon ympärillä. */
    const val leveys = 0.7

    fun tunnista(kehykset: List<Kehys>, kehysväli: Double): Tulos {
        val vuo = kehykset.map { it.vuo }
        val tempo = tempo(vuo, kehysväli)
        // `iskut` returns frame indices, so multiplying by the frame interval gives seconds
        // counted from frame zero rather than from `Kehys.aika`.
        val iskut = iskut(vuo, kehysväli, tempo).map { it * kehysväli }
        return Tulos(iskut, tempo)
    }

    /** Vuon nousut paikallisen keskiarvon yläpuolella, skaalattuna hajonnalla. */
    internal fun normalisoitu(vuo: List<Float>, kehysväli: Double): List<Double> {
        // The window radius is in frames: with a 0.01 s interval it is 25, so the local mean
        // covers up to 51 frames, and it is never below 1.
        val säde = maxOf(1, (REUNA / kehysväli).toInt())
        val ympäristö = vuo.indices.map { i ->
            val a = maxOf(0, i - säde)
            val l = minOf(vuo.size, i + säde + 1)
            var summa = 0f
            for (j in a until l) summa += vuo[j]
            // Near the edges the window is clipped, and the mean divides by the frames actually
            // summed.
            summa.toDouble() / (l - a)
        }
        val osuus = vuo.indices.map { maxOf(0.0, vuo[it] - ympäristö[it]) }
        // RMS of the positive residuals; `maxOf(1, …)` avoids dividing by zero on empty input, and
        // all-zero residuals are returned unscaled.
        val hajonta = sqrt(osuus.sumOf { it * it } / maxOf(1, osuus.size))
        return if (hajonta > 0) osuus.map { it / hajonta } else osuus
    }

    /** Arvioi tempon vuon autokorrelaatiosta. */
    fun tempo(vuo: List<Float>, kehysväli: Double): Double {
        val terävä = normalisoitu(vuo, kehysväli)
        val o = DoubleArray(terävä.size) { i ->
            (-2..2).sumOf { d -> if (i + d in terävä.indices) TEMPON_OHJEKETJU[d + 2] * terävä[i + d] else 0.0 }
        }
        // The lag range in frames comes from the tempo range: at 0.01 s, 220 bpm is about 27.3
        // frames and 50 bpm is 120. The longest lag is capped by the signal length.
        val lyhin = (60 / tempoalue.endInclusive / kehysväli).alas().toInt()
        val pisin = minOf(o.size - 1, (60 / tempoalue.start / kehysväli).ylös().toInt())
        if (lyhin < 2 || pisin <= lyhin) return suosikkitempo
        // Unnormalised autocorrelation, summed over the overlapping frames for each lag.
        val r = DoubleArray(pisin + 1) { viive ->
            (viive until o.size).sumOf { i -> o[i] * o[i - viive] }
        }
        // Korrelaatio murtolukuviiveellä lineaarisesti interpoloiden.
        fun rvälissä(viive: Double): Double {
            val a = viive.alas().toInt()
            val osuus = viive - a
            // At the longest lag there is no next value to blend with, so `r[a]` is used alone.
            return if (a + 1 <= pisin) r[a] * (1 - osuus) + r[a + 1] * osuus else r[a]
        }
        // Viiveen puolikkaan ja kolmanneksen korrelaatio vähennetään, ettei harmoninen voita.
        fun perus(viive: Int): Double {
            val rivit = maxOf(rvälissä(viive.toDouble() / 2), rvälissä(viive.toDouble() / 3))
            return maxOf(0.0, r[viive] - 0.5 * rivit)
        }
        fun pisteet(viive: Int): Double {
            val bpm = 60 / (viive * kehysväli)
            val oktaaveja = log2(bpm / suosikkitempo) / leveys
            // Gaussian weight in log-tempo: 200 bpm lies 1/0.7 ≈ 1.43 widths from 100, giving
            // exp(−1.02) ≈ 0.36.
            return perus(viive) * exp(-0.5 * oktaaveja * oktaaveja)
        }
        var paras = lyhin
        var parasArvo = pisteet(lyhin)
        for (viive in lyhin + 1..pisin) {
            val arvo = pisteet(viive)
            // The strict comparison keeps the shorter lag, which is the faster tempo, on ties.
            if (parasArvo < arvo) {
                paras = viive
                parasArvo = arvo
            }
        }
        // The negated test also sends NaN scores to the default tempo.
        if (!(parasArvo > 0)) return suosikkitempo
        // Paraabelisovitus tarkentaa huipun viiveen kehysten välille.
        val α = if (paras > lyhin) perus(paras - 1) else 0.0
        val γ = if (paras < pisin) perus(paras + 1) else 0.0
        val nimi = α - 2 * perus(paras) + γ
        // Parabola vertex offset, clamped to half a frame; a zero denominator means a flat top and
        // no shift.
        val siirto = if (nimi == 0.0) 0.0 else (0.5 * (α - γ) / nimi).coerceIn(-0.5, 0.5)
        // For example, lag 60 with shift 0.2 at 0.01 s gives 60 / 0.602 ≈ 99.7 bpm.
        return 60 / ((paras + siirto) * kehysväli)
    }

    /**
     * Iskujen kehysindeksit dynaamisella ohjelmoinnilla: iskujen välin
     * poikkeamaa tempon jaksosta sakotetaan kertoimella [tiukkuus].
     */
    fun iskut(vuo: List<Float>, kehysväli: Double, tempo: Double, tiukkuus: Double = 100.0): List<Int> {
        val o = normalisoitu(vuo, kehysväli)
        if (o.isEmpty()) return emptyList()
        // At 120 bpm and 0.01 s the period is 50 frames, so predecessors are searched from t−100
        // to t−25.
        val jakso = 60 / tempo / kehysväli
        val maksimimurine = (2 * jakso).pyöristetty().toInt()
        val ei_ruudukkoon = (jakso / 2).pyöristetty().toInt()
        val pisteet = o.toDoubleArray()
        val edelliset = Array(o.size) { -1 }
        for (t in o.indices) {
            val alku = maxOf(0, t - maksimimurine)
            // For early frames this range is empty, and the frame starts its own chain.
            val loppu = maxOf(alku - 1, t - ei_ruudukkoon)
            var paras = Double.NEGATIVE_INFINITY
            var parasT = -1
            for (τ in alku..loppu) {
                // The penalty depends on the ratio of the gap to the period: a gap of two periods
                // costs 100 · ln(2)² ≈ 48.
                val poikkeama = ln((t - τ) / jakso)
                val arvo = pisteet[τ] - tiukkuus * poikkeama * poikkeama
                if (arvo > paras) {
                    paras = arvo
                    parasT = τ
                }
            }
            // A predecessor is linked only when its best total is positive; otherwise
            // `edelliset[t]` stays −1.
            if (paras > 0) {
                pisteet[t] += paras
                edelliset[t] = parasT
            }
        }
        // The last beat is the best cumulative score within the final period of frames.
        var t = maxOf(0, o.size - jakso.pyöristetty().toInt())
        for (i in t + 1 until o.size) {
            if (pisteet[t] < pisteet[i]) t = i
        }
        val tulos = mutableListOf(t)
        while (edelliset[t] >= 0) {
            t = edelliset[t]
            tulos.add(t)
        }
        // Backtracking collects the beats last to first, so the list is reversed into ascending
        // order.
        return tulos.asReversed()
    }

    /** Tasavälinen iskuruudukko alusta loppuun annetulla tempolla. */
    fun tasainen(alku: Double, tempo: Double, loppu: Double): List<Double> {
        val jakso = 60 / tempo
        // Both ends are counted, and the epsilon keeps float error from dropping the last beat.
        // From 0 to 2 s at 120 bpm this gives 5 beats.
        val määrä = (((loppu - alku) / jakso + 1e-9).alas().toInt() + 1)
        return (0 until maxOf(0, määrä)).map { alku + it * jakso }
    }

    /**
     * Hakee ruudukolle siirron arvion ympäriltä niin, että iskut osuvat vuon
     * huippuihin. Jos alle puolet iskuista osuu, palautetaan arvio.
     */
    fun sovita(ruudukko: List<Double>, kehykset: List<Kehys>, kehysväli: Double, arvio: Double): Double {
        val o = normalisoitu(kehykset.map { it.vuo }, kehysväli)
        if (o.isEmpty() || ruudukko.isEmpty()) return arvio
        val haku = mutableListOf<Double>()
        // Candidate offsets run from 0.10 s before to 0.15 s after the estimate in frame steps,
        // and negative ones are skipped.
        val π = arvio - 0.10
        val loppu = arvio + 0.15
        var n = 0
        while (true) {
            val siirto = π + n * kehysväli
            if (siirto > loppu) break
            if (siirto >= 0) haku.add(siirto)
            n++
        }
        var paras: Double? = null
        var parasArvo = 0.0
        for (siirto in haku) {
            // Yksittäinen huippu painaa enintään 3.
            val arvo = sovitaAlut(ruudukko, kehysväli, o, siirto).sumOf { minOf(it, 3.0) }
            // The strict comparison keeps the earliest offset on ties.
            if (paras == null || parasArvo < arvo) {
                paras = siirto
                parasArvo = arvo
            }
        }
        if (paras == null) return arvio
        // Siirto hyväksytään vain, jos vähintään puolet iskuista osuu huippuun.
        val osumia = sovitaAlut(ruudukko, kehysväli, o, paras).count { it > 1.0 }
        // A hit is a local peak above 1.0, the RMS scale of the normalised flux; ten grid beats
        // need at least five hits.
        return if (osumia * 2 >= ruudukko.size) paras else arvio
    }

    /**
     * For each beat this takes the largest normalised flux among the frames around it, clamped to
     * the array, so beats past the end read the last frame.
     */
    private fun sovitaAlut(ruudukko: List<Double>, kehysväli: Double, o: List<Double>, siirto: Double): List<Double> =
        ruudukko.map { isku ->
            val i = ((isku + siirto) / kehysväli).pyöristetty().toInt()
            val a = maxOf(0, minOf(o.size - 1, i - 1))
            val l = maxOf(0, minOf(o.size - 1, i + 1))
            var suurin = o[a]
            for (j in a + 1..l) suurin = maxOf(suurin, o[j])
            suurin
        }
}
