package com.jalvatro.figurenoter.sovellus.editori

/**
 * Järjestelmäleikepöydän rajapinta. Desktop: AWT `Toolkit.systemClipboard`.
 */
interface Leikepöytä {
    /**
     * Returns nothing, so callers get no result to check; lue signals missing text with null.
     */
    fun kirjoita(tyyppi: String, teksti: String)

    /** Null, ellei tekstiä saada. */
    fun lue(tyyppi: String): String?
}
