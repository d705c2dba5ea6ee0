/*
 * Builds Finnish messages for bars whose length differs from the expected one. A bar is skipped
 * while it is empty, or while it is the last bar and still short. Kestoero subtracts
 * odottettuKesto from the bar's length. Tahtilaji.kestoselitys then phrases that difference in
 * beats or half beats when it fits, and otherwise in eighths.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs

/** Onko tahti keskeneräinen: tyhjä, tai vajaa kappaleen viimeisenä. */
fun Kappale.onKeskeneräinen(tahti: Int): Boolean {
    val t = tahdit.getOrNull(tahti) ?: return false
    // The && binds before the ||, so an empty bar always counts as incomplete, but a short bar
    // counts only when it is the last one.
    return t.onTyhjä || tahti == tahdit.lastIndex && t.pituus < tahtilaji.kesto
}

/** Tahdin keston ero odotetusta; null, jos tahtia ei ole, se on
 *  keskeneräinen tai eroa ei ole. */
fun Kappale.kestoero(tahti: Int): Double? {
    if (tahti !in tahdit.indices || onKeskeneräinen(tahti)) return null
    val ero = tahdit[tahti].kesto - odotettuKesto(tahti)
    // The 1e-6 tolerance absorbs floating-point rounding, so a bar whose length equals the
    // expected length within rounding gets no message.
    return if (abs(ero) > 1e-6) ero else null
}

fun Kappale.kestoselitys(tahti: Int): String? = kestoero(tahti)?.let { tahtilaji.kestoselitys(it) }

/** Kestovirheen ilmoitus iskuina, puolikkaina iskuina tai kahdeksasosina. */
fun Tahtilaji.kestoselitys(ero: Double): String {
    val liikaa = ero > 0
    val määrä = abs(ero) / isku
    // Example: with isku 1.0 and ero -1.5, määrä is 1.5 and puolikkaita is 3.0, which gives
    // "Tahdista puuttuu puolitoista iskua".
    val puolikkaita = Math.rint(määrä * 2)
    // The difference is phrased in beats only when it is a whole number of half beats.
    if (abs(määrä * 2 - puolikkaita) < 1e-6) {
        return when (puolikkaita) {
            1.0 -> if (liikaa) "Tahdissa on puoli iskua liikaa" else "Tahdista puuttuu puoli iskua"
            2.0 -> if (liikaa) "Tahdissa on yksi isku liikaa" else "Tahdista puuttuu yksi isku"
            3.0 -> if (liikaa) "Tahdissa on puolitoista iskua liikaa" else "Tahdista puuttuu puolitoista iskua"
            else -> {
                val m = muotoile(määrä)
                if (liikaa) "Tahdissa on $m iskua liikaa" else "Tahdista puuttuu $m iskua"
            }
        }
    }
    // Muulloin erotus kerrotaan kahdeksasosina.
    val kahdeksasosia = abs(ero) / 0.5
    if (abs(kahdeksasosia - 1) < 1e-6) {
        return if (liikaa) "Tahdissa on yksi kahdeksasosa liikaa" else "Tahdista puuttuu yksi kahdeksasosa"
    }
    val määrä2 = muotoile(kahdeksasosia)
    return if (liikaa) "Tahdissa on $määrä2 kahdeksasosaa liikaa" else "Tahdista puuttuu $määrä2 kahdeksasosaa"
}
