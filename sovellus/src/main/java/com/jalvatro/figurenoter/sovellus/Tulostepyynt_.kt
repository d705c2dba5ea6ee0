package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.sovellus.piirto.Nuottityyli
import com.jalvatro.figurenoter.sovellus.piirto.Raitavalinta
import com.jalvatro.figurenoter.sovellus.piirto.Tuloste
import com.jalvatro.figurenoter.sovellus.piirto.Tulostetekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import com.jalvatro.figurenoter.ydin.Näkymä

/**
 * Tulostuspyyntö.
 *
 * @property kappale mitä tulostetaan
 * @property näkymä tulosteen näkymä
 * @property koskettimistoOpaste lisätäänkö koskettimiston opaste
 * @property sanasto tulosteen tekstit
 * @property raidat tulostettavat raidat
 * @property tahtejaRivilla tahtimäärä riviä kohti, tai `null`
 * @property tasaisetRivit tehdäänkö riveistä tasaiset
 * @property nuottityyli, jolla nuotit piirretään
 */
data class Tulostepyyntö(
    val kappale: Kappale,
    val näkymä: Näkymä,
    val koskettimistoOpaste: Boolean,
    val sanasto: Tulostetekstit,
    val raidat: Raitavalinta = Raitavalinta.kaikki,
    val tahtejaRivilla: Int? = null,
    val tasaisetRivit: Boolean = false,
    val nuottityyli: Nuottityyli = Nuottityyli.vapaa,
) {
    /** Kappaleen tiedostonimi. */
    val tiedostonimi: String
        get() = Kuvionuottitiedosto(kappale).tiedostonimi

    /** Tulosteen otsikko. */
    val otsikko: String
        get() = Tuloste.otsikko(kappale, sanasto)
}
