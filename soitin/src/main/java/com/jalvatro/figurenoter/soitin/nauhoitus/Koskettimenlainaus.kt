package com.jalvatro.figurenoter.soitin.nauhoitus

import com.jalvatro.figurenoter.ydin.MidiViesti

/**
 * Kosketinmuotoisen syötön tarjoaja. [lainaaAjastettuna] välittää viestit aikaleimoineen
 * vastaanottajalle ja palauttaa tunnuksen, jolla [palauta] irrottaa lainauksen.
 */
interface Koskettimenlainaus {
    /**
     * The Double is the message time in the provider's own clock, not the player's.
     */
    fun lainaaAjastettuna(vastaanottaja: (MidiViesti, Double) -> Unit): Long
    fun palauta(tunnus: Long)
}
