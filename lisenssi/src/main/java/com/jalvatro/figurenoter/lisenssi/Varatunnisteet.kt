package com.jalvatro.figurenoter.lisenssi

/**
 * Pysyvä varatunnisteen säilö: [lue] palauttaa tallennetun tunnisteen tai null.
 */
interface Varatunnisteet {
    /**
     * The file-backed implementation also returns null on read errors.
     */
    fun lue(): String?
    fun tallenna(tunniste: String)
}
