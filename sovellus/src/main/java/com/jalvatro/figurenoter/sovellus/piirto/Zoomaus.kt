package com.jalvatro.figurenoter.sovellus.piirto

import kotlin.ranges.coerceIn

/**
 * Zoomausasteikko. Zoomauskerroin ei saa mennä alle 0.6 eikä yli 2.5.
 */
object Zoomaus {
    /**
     * Smaller factors are clamped up to 0.6.
     */
    const val pienin = 0.6f
    const val suurin = 2.5f
    /** Kerroin, jolla yksi suurennus- tai pienennysaskel muuttaa zoomausta. */
    const val askel = 1.2f

    const val paperinMarginaali = 28f
    const val ulkomarginaali = 16f

    /** Käyttöliittymän skaala ruudun leveydestä: 680 leveysyksikköä vastaa kerrointa 1, katto on 2. */
    fun sovita(leveys: Float): Float = (leveys / 680f).coerceIn(1f, 2f)

    /** Pidä kerroin välillä pienin..suurin. */
    fun rajaa(arvo: Float): Float = arvo.coerceIn(pienin, suurin)

    /**
     * 2.2 * 1.2 = 2.64 is capped at 2.5; from 1, five steps reach about 2.49.
     */
    fun suurenna(arvo: Float): Float = rajaa(arvo * askel)

    /**
     * 0.72 / 1.2 = 0.6 undoes one enlarge step.
     */
    fun pienennä(arvo: Float): Float = rajaa(arvo / askel)
}
