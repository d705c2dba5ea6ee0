package com.jalvatro.figurenoter.sovellus.editori

/**
 * Sointukaistan lisätila ylä- ja alapuolella; käytössä vain kosketusohjauksessa.
 */
object Sointukaista {
    /**
     * Touch padding is uneven, 8 above and 12 below; otherwise it is 0.
     */
    fun ylös(kosketus: Boolean): Double = if (kosketus) 8.0 else 0.0
    fun alas(kosketus: Boolean): Double = if (kosketus) 12.0 else 0.0
}
