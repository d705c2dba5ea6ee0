/*
 * Input source interface that reports each new Soivat through the muuttui callback.
 */
package com.jalvatro.figurenoter.soitin.esitys

interface Syötelähde {
    val ominaisuudet: Syötteenominaisuudet

    var muuttui: ((Soivat) -> Unit)?

    fun käynnistä()
    fun pysäytä()
}
