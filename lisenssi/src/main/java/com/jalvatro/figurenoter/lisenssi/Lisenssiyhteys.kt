package com.jalvatro.figurenoter.lisenssi

/** Yhteys lisenssipalvelimeen. */
interface Lisenssiyhteys {

    /**
     * Lähettää [runko]n [osoite]eseen ja palauttaa parin (koodi, vastauksen runko).
     */
    fun lähetä(osoite: String, runko: String): Pair<Int, String>
}
