package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.tuonti.HttpYhteys
import com.jalvatro.figurenoter.tuonti.Nuottikuva

/**
 * Nuottien OMR-palvelun asetukset; [OmrAsetukset] asettaa ne käynnistyksessä.
 */
object Omr {
    /** API:n juuriosoite. [OmrAsetukset] voi korvata sen. */
    var palvelu: String = "https://omr.example/api"

    /** API-avain; jos se puuttuu tai on tyhjä, OMR ei ole käytettävissä. */
    var avain: String? = null

    /** Onko API-avain asetettu. */
    val käytettävissä: Boolean
        get() = !avain.isNullOrBlank()

    /** Uusi [Nuottikuva] nykyisillä asetuksilla, tai null jos avainta ei ole. */
    fun nuottikuva(): Nuottikuva? {
        // A local copy is checked, so the key passed to Nuottikuva is the same one that passed the
        // blank check.
        val avain = avain
        if (avain.isNullOrBlank()) return null
        return Nuottikuva(palvelu, avain, HttpYhteys())
    }
}
