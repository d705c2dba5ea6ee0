package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Yksi kolmannen osapuolen komponentti lisenssitietoineen.
 *
 * [alustat] kertoo, millä alustoilla komponentti on mukana (oletuksena kaikilla).
 * [ilmoitukset] ovat komponenttiin liittyvien lisäilmoitustiedostojen polkuja.
 * [vaihdettava] merkitsee komponentin, jonka käyttäjän on voitava vaihtaa.
 */
@StabilityInferred(parameters = 1)
data class Komponentti(
    val nimi: String,
    val tekijä: String,
    val lisenssi: Avoinlisenssi,
    val osoite: String,
    val alustat: Set<Alustalaji> = Alustalaji.entries.toSet(),
    val ilmoitukset: List<String> = emptyList(),
    val vaihdettava: Boolean = false,
)
