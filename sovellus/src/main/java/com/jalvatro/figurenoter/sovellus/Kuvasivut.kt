package com.jalvatro.figurenoter.sovellus

/**
 * A 25-page document renders 10 pages, and a negative count renders none.
 */
object Kuvasivut {
    const val pdfLeveys = 2000

    /** Rajaa renderöitävien sivujen määrän välille 0–10. */
    fun renderöitävät(sivuja: Int): Int = sivuja.coerceIn(0, 10)
}
