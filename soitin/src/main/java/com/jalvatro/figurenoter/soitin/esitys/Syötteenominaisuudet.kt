/*
 * Input source properties; kosketin sets vakausaika 0.0, kynnys 0.5 and a reliable octave.
 */
package com.jalvatro.figurenoter.soitin.esitys

data class Syötteenominaisuudet(
    val vakausaika: Double,
    val kynnys: Double,
    val oktaaviLuotettava: Boolean,
) {
    companion object {
        val kosketin = Syötteenominaisuudet(0.0, 0.5, true)
    }
}
