package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana

/**
 * Määrää, miten soitto etenee aikajanalla.
 *
 *  • Kelloeteneminen – etenee kellon mukaan.
 *  • Porttieteneminen – etenee soittajan syötteiden mukaan.
 */
interface Etenemislähde {
    /**
     * Aloittaa etenemisen kohdasta [kohdasta], esisyötöllä jos [esisyöttö] on true.
     */
    fun aloita(aikajana: Aikajana, kohdasta: Double, esisyöttö: Boolean, äänet: Toistoäänet)

    /** Pysäyttää etenemisen. */
    fun pysäytä()

    /**
     * Nykyinen sijainti aikajanalla; esisyötön aikana ennen aloituskohtaa.
     */
    val sijainti: Double?

    /** Onko lähde keskeyttänyt etenemisen. */
    val keskeytetty: Boolean
}
