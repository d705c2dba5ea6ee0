package com.jalvatro.figurenoter.ydin

/**
 * Kertausjakso tahtinumeroina.
 */
data class Kertausjakso(val alku: Int, val loppu: Int, val kerrat: Int, val alkuMerkitty: Boolean, val viimeinen: Int) {
    /** Onko [tahti] välillä [alku]..[viimeinen]. */
    fun sisältää(tahti: Int): Boolean = tahti <= viimeinen && alku <= tahti
}
