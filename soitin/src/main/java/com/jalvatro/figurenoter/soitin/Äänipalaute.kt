package com.jalvatro.figurenoter.soitin

import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.soitin.esitys.Toistoäänet
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Raitatieto
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.midi
import com.jalvatro.figurenoter.ydin.midit
import kotlin.math.pow

/**
 * Soittaa yksittäisten sävelten ja sointujen palautteen sekä toistaa aikajanoja äänilähdön kautta.
 */
class Äänipalaute(private val lähtö: Äänilähtö) : Toistolaite {
    internal val äänet = Äänet()
    private val renderöijä = Renderöijä { puskuri, kehyksiä, kanavia, näytetaajuus, isäntäaika ->
        äänet.renderöi(puskuri, kehyksiä, näytetaajuus, isäntäaika, kanavia)
    }
    var päällä = true

    override var toistokerta = 0
        private set

    /**
     * Käynnistää äänilähdön, ellei se jo ole käynnissä.
     * Palauttaa toden, kun lähtö oli tai tuli käyntiin.
     */
    fun käynnistä(): Boolean = lähtö.käynnissä || lähtö.käynnistä(renderöijä)

    /** Pysäyttää äänilähdön. */
    fun vapauta() = lähtö.pysäytä()

    /** Soittaa yhden sävelen annetulla sointivärillä ja vapauttaa aiemmin soivat äänet. */
    fun soita(
        midi: Int,
        voimakkuus: Double = 0.35,
        väri: Sointiväri = Sointiväri.piano,
    ) {
        // When off, the output is not started either.
        if (!päällä) return
        // The result is ignored; the note is still added even if the output did not start.
        käynnistä()
        // Releasing first keeps single-note feedback from piling up, unlike painettu, which adds
        // on top.
        äänet.vapauta()
        äänet.lisää(taajuus(midi), voimakkuus * väri.taso, väri = väri, palaute = midi)
    }

    fun soita(midi: Int, raita: Raitatieto?) {
        if (!päällä) return
        käynnistä()
        äänet.vapauta()
        lisää(midi, raita)
    }

    fun soita(korkeus: Korkeus, raita: Raitatieto? = null) = soita(korkeus.midi, raita)

    /** Soittaa soinnun sävelet oktaavia ylempää, tarvittaessa soivat äänet ensin vapauttaen. */
    fun soita(sointu: Sointu, vapauttaen: Boolean = true) {
        if (!päällä) return
        käynnistä()
        if (vapauttaen) äänet.vapauta()
        for (midi in sointu.midit) {
            // The stored midi is the raised one, e.g. 60 sounds and is kept as 72, so releasing it
            // by key needs midi + 12.
            äänet.lisää(taajuus(midi + 12), 0.18 * Sointiväri.piano.taso, palaute = midi + 12)
        }
    }

    /** Näppäin painettu: lisää äänen vapauttamatta jo soivia. */
    fun painettu(midi: Int, raita: Raitatieto? = null) {
        if (!päällä) return
        käynnistä()
        lisää(midi, raita)
    }

    /** Näppäin nostettu: vapauttaa sen sävelen äänen. */
    fun nostettu(midi: Int) = äänet.vapauta(midi)

    /** Yhden äänen lisäys: raidan oma soitinlaji määrää sen äänen, oletuksena piano. */
    private fun lisää(midi: Int, raita: Raitatieto?) {
        // With no track or no soitinlaji the sound is piano, and a missing track volume counts as
        // 1.0.
        val soitin = raita?.soitinlaji ?: Soitin.piano
        val (soitinTaajuus, väri) = Sointiväri.ääni(soitin, midi)
        // Example: track volume 0.5 gives 0.175 times the colour's level.
        äänet.lisää(soitinTaajuus, 0.35 * (raita?.äänenvoimakkuus ?: 1.0) * väri.taso, väri = väri, palaute = midi)
    }

    /** Äänikellon hetki, josta on vähennetty lähdön ulostuloviive. */
    override val kello: Double get() = äänet.kello(lähtö.nyt()) - lähtö.ulostulonViive

    /** Kello annetulla isäntäajan hetkellä; isäntäajan tulevaa hetkeä ei huomioida. */
    override fun kello(isäntäajalla: Double) =
        kello - (lähtö.nyt() - isäntäajalla).coerceAtLeast(0.0)

    /**
     * Hiljentää soivat äänet ja ajastaa aikajanan valitut äänet soimaan hetken päästä.
     * Palauttaa toiston alkuhetken äänikellossa.
     */
    override fun toista(aikajana: Aikajana, äänet: Toistoäänet): Double {
        käynnistä()
        // Notes from an earlier timeline are silenced first so they cannot overlap the newly
        // scheduled ones.
        this.äänet.hiljennä()
        // Bumped on every start and stop, so a value read before either no longer matches
        // afterwards.
        toistokerta++
        val alku = this.äänet.kello + 0.12
        this.äänet.ajasta(ajastettavat(aikajana, äänet, alku))
        return alku
    }

    override fun pysäytä() {
        toistokerta++
        äänet.hiljennä()
    }

    /**
     * Negative until the clock reaches alusta.
     */
    fun hetki(alusta: Double) = kello - alusta

    companion object {
        /** Muuntaa aikajanan ajastettaviksi ääniksi valittujen toistoäänten mukaan. */
        internal fun ajastettavat(
            aikajana: Aikajana,
            äänet: Toistoäänet,
            alku: Double,
        ): List<Ääni> {
            val ajastetut = mutableListOf<Ääni>()
            if (äänet.contains(Toistoäänet.melodia)) {
                ajastetut += aikajana.sävelet.map {
                    val (siniTaajuus, väri) = Sointiväri.ääni(it.soitin, it.midi)
                    Ääni(
                        siniTaajuus,
                        0.32 * it.voimakkuus * väri.taso,
                        alku + it.alku,
                        if (väri.lyöty) null else maxOf(0.05, it.kesto - 0.02),
                        väri
                    )
                }
            }
            if (äänet.contains(Toistoäänet.säestys)) {
                for (sointu in aikajana.soinnut) ajastetut += sointu.midit.map {
                    Ääni(
                        taajuus(it),
                        0.09,
                        alku + sointu.alku,
                        maxOf(0.05, sointu.kesto - 0.02)
                    )
                }
            }
            if (äänet.contains(Toistoäänet.naksut)) {
                // Tahdin ensimmäinen naksu soi korkeammalta.
                ajastetut += aikajana.naksut.map {
                    Ääni(
                        if (it.numero == 1) 1760.0 else 1320.0,
                        0.25,
                        alku + it.alku,
                        0.03
                    )
                }
            }
            return ajastetut
        }
    }
}

/** MIDI-sävelen taajuus tasavireisesti, A4 (69) = 440 Hz. */
internal fun taajuus(midi: Int): Double = 440.0 * 2.0.pow((midi - 69) / 12.0)
