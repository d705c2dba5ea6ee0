package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana

/**
 * Aikajanan toistin.
 */
interface Toistolaite {
    /** Toiston kello. */
    val kello: Double

    /** Toistokerta; muuttuu, kun toisto käynnistetään tai pysäytetään. */
    val toistokerta: Int

    /**
     * Toistaa aikajanan.
     *
     * @param äänet Toistettavat äänet.
     * @return Kellon arvo, josta toisto alkaa.
     */
    fun toista(
        aikajana: Aikajana,
        äänet: Toistoäänet = Toistoäänet.kaikki,
    ): Double

    /**
     * Stopping changes toistokerta; Porttieteneminen re-reads it after its own stop so that stop
     * is not reported as keskeytetty.
     */
    fun pysäytä()

    /**
     * Kello isäntäajan mukaan; oletuksena sama kuin [kello].
     */
    fun kello(isäntäajalla: Double): Double = kello
}
