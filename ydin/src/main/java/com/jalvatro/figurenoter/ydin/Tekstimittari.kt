package com.jalvatro.figurenoter.ydin

/**
 * Tekstin leveyden mittaus sijoittelulle.
 */
interface Tekstimittari {
    /** Tekstin leveys annetussa tyylissä. */
    fun leveys(teksti: String, tyyli: Tekstityyli): Double
}
