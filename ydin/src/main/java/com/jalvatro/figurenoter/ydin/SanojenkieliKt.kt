@file:JvmName("SanojenkieliKt")

package com.jalvatro.figurenoter.ydin

/** Tavutetaanko kappaleen sanat: tutkii kaikkien tahtien sanat yhdessä uuden tekstin kanssa. */
fun Kappale.tavutetaankoSanat(teksti: String): Boolean {
    val sanalista = tahdit.indices.map { sanat(it) }
    // Lyrics from every bar are judged together with the new text.
    val kaikki = (sanalista + teksti).joinToString(" ")
    // Hyphens are removed so syllabified words rejoin before checking.
    return Sanojenkieli.onSuomea(kaikki.replace("-", ""))
}
