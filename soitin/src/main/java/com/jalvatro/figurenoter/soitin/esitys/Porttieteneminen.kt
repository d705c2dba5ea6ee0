/*
 * Advances a playback position along a timeline but holds it at the next gate until matching input
 * arrives. aloita computes the gates, starts the player and anchors the clock. sijainti derives
 * the position from the player clock relative to that anchor and clamps it to the awaited gate.
 * syöte has the checker judge the input; on a correct answer it moves to the next gate and
 * re-anchors the clock if it was waiting there. aloita must run before position or input mean
 * anything, and pysäytä freezes the position.
 */
package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import kotlin.math.max
import kotlin.math.min

/**
 * [Etenemislähde], joka pysäyttää sijainnin seuraavaan porttiin, kunnes [syöte] hyväksyy sen.
 */
class Porttieteneminen(
    private val soitin: Toistolaite,
    private val kappale: Kappale,
    odotettava: Odotettava,
    private val tarkistin: Odotustarkistin,
) : Etenemislähde {

    private val odotettava = odotettava
    /** Kappaleen portit aikajärjestyksessä. */
    var portit: List<Portti> = emptyList()
        private set
    /**
     * Index of the awaited gate in portit; it equals portit.size once every gate is passed.
     */
    private var seuraava = 0
    /** Aikajanan kohta, josta kellon mukainen sijainti lasketaan. */
    private var perusta = 0.0
    /**
     * Player clock value that matches perusta; it stays null until aloita runs.
     */
    private var kellostaAlkaen: Double? = null
    private var aloituskohta = 0.0
    private var pysäytetty: Double? = null
    /** Toistokerta, jonka tämä eteneminen itse käynnisti tai pysäytti. */
    private var omaKerta = 0

    val vääriä: Int
        get() = tarkistin.vääriä

    override fun aloita(aikajana: Aikajana, kohdasta: Double, esisyöttö: Boolean, äänet: Toistoäänet) {
        val t = kohdasta
        portit = Portit.laske(kappale, aikajana, odotettava)
        // Ensimmäinen portti aloituskohdasta eteenpäin.
        seuraava = portit.indexOfFirst { it.hetki >= t - 1e-6 }.takeIf { it >= 0 } ?: portit.size
        tarkistin.seuraavaPortti()
        val soivat = if (esisyöttö) äänet.intersection(Toistoäänet.naksut) else Toistoäänet.tyhjä
        kellostaAlkaen = soitin.toista(aikajana.soivaLoppuosa(t, esisyöttö), soivat)
        omaKerta = soitin.toistokerta
        // With pre-roll the clock starts earlier, so the anchor moves back by the pre-roll length:
        // starting at 8.0 with a 2.0 pre-roll gives perusta 6.0.
        perusta = t - if (esisyöttö) aikajana.esisyöttö(t).kesto else 0.0
        aloituskohta = t
        pysäytetty = null
    }

    override fun pysäytä() {
        if (pysäytetty == null && kellostaAlkaen != null) {
            pysäytetty = sijainti
            soitin.pysäytä()
            // Oma pysäytys ei ole keskeytys.
            omaKerta = soitin.toistokerta
        }
    }

    private val kellonMukaan: Double?
        get() = kellostaAlkaen?.let { perusta + max(0.0, soitin.kello - it) }

    override val sijainti: Double?
        get() {
            pysäytetty?.let { return it }
            val aika = kellonMukaan ?: return null
            // Sijainti ei etene odottavan portin ohi.
            val portti = odottaa ?: return aika
            return min(aika, portti.hetki)
        }

    override val keskeytetty: Boolean
        get() = kellostaAlkaen != null && pysäytetty == null && soitin.toistokerta != omaKerta

    /** Portti, jota odotetaan seuraavaksi, tai `null`, jos portit on käyty läpi. */
    val odottaa: Portti?
        get() = portit.getOrNull(seuraava)

    fun syöte(soivat: Soivat): Odotustarkistin.Arvio? {
        if (pysäytetty != null) return null
        val aika = kellonMukaan ?: return null
        // Input that arrives during pre-roll, before the start point, is ignored.
        if (aika < aloituskohta - 1e-9) return null
        val portti = odottaa ?: return null
        val arvio = tarkistin.arvioi(soivat, portti, soitin.kello)
        if (arvio == Odotustarkistin.Arvio.oikein) {
            // Portissa odottanut kello jatkaa portin hetkestä.
            if (aika >= portti.hetki) {
                perusta = portti.hetki
                kellostaAlkaen = soitin.kello
            }
            seuraava++
            tarkistin.seuraavaPortti()
        }
        return arvio
    }
}
