package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Näkymä

/**
 * Tulostuksen asetukset, jotka tallentuvat [Asetukset]-olioon.
 */
object Tulosteasetukset {
    /** Tulosteen sisältö. */
    var sisältö: Näkymä
        get() = Asetukset.tulosteenSisältö
        set(arvo) { Asetukset.tulosteenSisältö = arvo }

    /** Lisätäänkö tulosteeseen opaste. */
    var opaste: Boolean
        get() = Asetukset.tulosteenOpaste
        set(arvo) { Asetukset.tulosteenOpaste = arvo }

    /** Tulostetaanko sanat. */
    var sanat: Boolean
        get() = Asetukset.tulosteenSanat
        set(arvo) { Asetukset.tulosteenSanat = arvo }
}
