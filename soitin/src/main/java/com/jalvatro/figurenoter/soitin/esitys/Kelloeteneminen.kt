package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import kotlin.math.max

/**
 * Toistolaitteen kelloon sidottu etenemislähde: sijainti lasketaan toiston
 * alkukohdasta ja soittimen kellosta. [pysäytä] kiinnittää sijainnin ennen äänen
 * pysäyttämistä, joten pysähdyksen jälkeen sijainti ei enää seuraa kelloa.
 */
class Kelloeteneminen(
    private val soitin: Toistolaite)
    : Etenemislähde {

    private var alku: Double? = null
    private var lähtö: Double = 0.0
    private var pysäytetty: Double? = null
    // Toistokerta, jonka tämä lähde viimeksi näki; muutos tarkoittaa, että toisto
    // on vaihtunut tai pysähtynyt muualta.
    private var omaKerta = 0

    override fun aloita(aikajana: Aikajana, kohdasta: Double, esisyöttö: Boolean, äänet: Toistoäänet) {
        alku = soitin.toista(aikajana.soivaLoppuosa(kohdasta, esisyöttö), äänet)
        omaKerta = soitin.toistokerta
        // With pre-roll, the position starts earlier by the pre-roll duration and reaches the
        // start point when the pre-roll ends.
        lähtö = kohdasta - if (esisyöttö) aikajana.esisyöttö(kohdasta).kesto else 0.0
        pysäytetty = null
    }

    override fun pysäytä() {
        // A repeated stop, or a stop before any start, does nothing.
        if (pysäytetty != null || alku == null) return
        // sijainti talteen ennen äänen pysäytystä, kun kello vielä käy
        pysäytetty = sijainti
        soitin.pysäytä()
        // Syncing after our own stop keeps it from being reported as an interruption.
        omaKerta = soitin.toistokerta
    }

    override val sijainti: Double?
        get() = pysäytetty ?: alku?.let { lähtö + max(0.0, soitin.kello - it) }

    override val keskeytetty get() = alku != null && pysäytetty == null &&
            soitin.toistokerta != omaKerta
}
