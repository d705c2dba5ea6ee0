package com.jalvatro.figurenoter.sovellus

import java.util.Base64

/**
 * Lisenssipalvelimien osoitteet ja tuotantopalvelimen julkinen
 * varmennusavain.
 */
object Lisenssipalvelin {

    /** Tuotteen koodi lisenssipalvelimella. */
    const val TUOTE = "figurenoter"

    const val TUOTANTO = "https://lisenssit.example"
    const val TESTI = "https://lisenssit-testi.example"

    /** Base64-koodattu tuotantopalvelimen varmennusavain. */
    const val JULKINEN_AVAIN = "2Vn87dwLPaSj7bdD3stKTskfwPu/oKUx/jyZyKLiR5I="

    /** Onko palvelin muu kuin tuotantopalvelin. */
    fun testipalvelin(palvelin: String): Boolean = palvelin.trimEnd('/') != TUOTANTO

    /** Tuotantopalvelimen julkinen avain; muille palvelimille null. */
    fun julkinenAvain(palvelin: String): ByteArray? =
        if (palvelin.trimEnd('/') == TUOTANTO) {
            Base64.getDecoder().decode(JULKINEN_AVAIN)
        } else {
            // Test and custom servers get no key.
            null
        }
}
