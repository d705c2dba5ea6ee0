/*
 * Estimates a key by Pearson-correlating a 12-bin chroma vector with each major and minor profile
 * rotated to all 12 roots, and keeps the highest score. Because the comparison is strict, ties
 * keep the earlier candidate: majors before minors, lower roots first.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.sqrt

/**
 * Sävellajin arvio Krumhansl–Schmuckler-menetelmällä — korreloi kromavektoria
 * kaikkiin 24 siirrettyyn duuri- ja molliprofiiliin ja valitsee parhaan.
 */
object Sävellajiarvio {

    data class Tulos(val juuri: Int, val molli: Boolean)

    internal val duuri = listOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    internal val molli = listOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    fun arvioi(kroma: List<Float>): Tulos {
        var paras = Tulos(0, false)
        var parasArvo = Double.NEGATIVE_INFINITY
        val a = kroma.map { it.toDouble() }

        for (molliko in listOf(false, true)) {
            val profiili = if (molliko) molli else duuri
            for (juuri in 0..11) {
                // The rotation puts the profile's first entry at the candidate root. For juuri 2,
                // bin 2 gets profiili[0] and bin 1 gets profiili[11].
                val siirretty = (0..11).map { profiili[(((it - juuri) % 12) + 12) % 12] }
                val r = korrelaatio(a, siirretty)
                if (r > parasArvo) { parasArvo = r; paras = Tulos(juuri, molliko) }
            }
        }
        return paras
    }

    internal fun korrelaatio(a: List<Double>, b: List<Double>): Double {
        val ka = a.sum() / a.size
        val kb = b.sum() / b.size
        var s = 0.0; var sa = 0.0; var sb = 0.0
        for (i in 0 until minOf(a.size, b.size)) {
            val x = a[i]; val y = b[i]
            s += (x - ka) * (y - kb); sa += (x - ka) * (x - ka); sb += (y - kb) * (y - kb)
        }
        // A constant or empty input has no variance and scores 0 instead of dividing by zero. An
        // all-zero chroma therefore ties everywhere and yields root 0 major.
        return if (sa > 0 && sb > 0) s / sqrt(sa * sb) else 0.0
    }
}
