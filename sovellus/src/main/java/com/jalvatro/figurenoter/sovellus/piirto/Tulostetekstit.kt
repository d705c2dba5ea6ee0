package com.jalvatro.figurenoter.sovellus.piirto

import com.jalvatro.figurenoter.sovellus.Käännökset
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Muoto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.tekijärivi

/**
 * Ruudulla ja tulosteella näkyvät tekstit.
 */
data class Tulostetekstit(
    val nimetön: String,
    val oletusotsikko: String,
    val tekijätiedot: String,
    val opaste: String,
    val opasteohje: String,
    val oktaavit: Map<Oktaavi, String>,
    val muodot: Map<Muoto, String>,
    /** Käännetäänkö raitojen nimet ja tekijärivi englanniksi. */
    val englanniksi: Boolean = false,
) {
    /** Raidan nimi tällä kielellä. */
    fun raidanNimi(nimi: String): String =
        if (englanniksi) Käännökset.raidanNimi(nimi) else nimi

    /** Tekijärivi tällä kielellä; null, jos sitä ei ole. */
    fun tekijärivi(kappale: Kappale): String? =
        kappale.tekijärivi?.let { if (englanniksi) Käännökset.englanniksi(it) else it }
}
