package com.jalvatro.figurenoter.soitin.esitys

interface Syuf6telue4hde {
    val ominaisuudet: Syuf6tteenominaisuudet

    /**
     * Holds at most one listener; assigning replaces the previous one.
     */
    var muuttui: ((Soivat) -> Unit)?

    fun käynnistä()
    fun pysäytä()
}
