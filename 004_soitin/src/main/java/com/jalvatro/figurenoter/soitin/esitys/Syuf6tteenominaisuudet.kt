package com.jalvatro.figurenoter.soitin.esitys

data class Syuf6tteenominaisuudet(
    val vakausaika: Double,
    val kynnys: Double,
    val oktaaviLuotettava: Boolean,
) {
    companion object {
        /**
         * Preset with zero vakausaika, so input is taken as stable immediately.
         */
        val kosketin = Syuf6tteenominaisuudet(0.0, 0.5, true)
    }
}
