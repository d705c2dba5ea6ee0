package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Iskuruudukko
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.näkyvissä

/**
 * Sointujen sijoittelun asetusavaimet ja oletusarvot.
 */
object Sointusijoittelu {
    const val tapaAvain = "soinnut.sijoittelu"
    const val ruudukkoAvain = "soinnut.ruudukko"
    /**
     * Iskulle is both the default and the fallback in voimassa, so a hidden feature behaves like
     * the default.
     */
    val tapaOletus = Sijoittelutapa.iskulle
    val ruudukkoOletus = Iskuruudukko.neljäsosa

    /**
     * Palauttaa annetun tavan, jos sointujen sijoittelu on näkyvissä tällä tasolla ja kappaleella;
     * muuten iskulle.
     */
    fun voimassa(tapa: Sijoittelutapa, taso: Ominaisuustaso,
                 kappale: Kappale): Sijoittelutapa =
        if (näkyvissä(Lisäominaisuus.sointujenSijoittelu, taso, kappale)) tapa
        else Sijoittelutapa.iskulle
}
