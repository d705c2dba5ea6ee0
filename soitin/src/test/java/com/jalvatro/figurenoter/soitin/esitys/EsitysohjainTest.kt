/*
 * Drives Esitysohjain with Kelloeteneminen on a Testikello whose clock the test moves by hand.
 * Each step sets the clock and calls päivitä, then checks the bar and the state. In practice mode
 * it also checks that the displayed moment holds at a gate until the right note arrives.
 * Testikello returns its clock as the playback start and passes host time through unchanged.
 */
package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahti
import org.junit.Test
import kotlin.test.assertEquals

/** Toistolaite, jonka kelloa testi siirtää; isäntäaika on suoraan sen aikaa. */
class Testikello : Toistolaite {
    override var kello = 0.0
    override var toistokerta = 0
    /**
     * Both toista and pysäytä count toistokerta up; toista starts playback at the current clock.
     */
    override fun toista(aikajana: Aikajana, äänet: Toistoäänet): Double { toistokerta++; return kello }
    override fun pysäytä() { toistokerta++ }
    override fun kello(isäntäajalla: Double) = isäntäajalla
}

class EsitysohjainTest {
    private val laite = Testikello()
    // Kaksi 4/4-tahtia: c d e f | g a h c (tempossa 120 tahti kestää 2 s).
    private val kappale = Kappale(nimi = "", tahdit = listOf(
        Tahti(listOf(Sävel(Sävelnimi.c), Sävel(Sävelnimi.d), Sävel(Sävelnimi.e), Sävel(Sävelnimi.f))),
        Tahti(listOf(Sävel(Sävelnimi.g), Sävel(Sävelnimi.a), Sävel(Sävelnimi.h), Sävel(Sävelnimi.c)))))
    private val ohjain = Esitysohjain(kappale, 0, 120.0, Kelloeteneminen(laite), Pallorytmi.Seurattava.sävelet)
        .apply { esisyöttö = false }

    /**
     * The clock must be set before päivitä, which reads it.
     */
    private fun kello(t: Double) { laite.kello = t; ohjain.päivitä() }

    @Test
    fun eteneeTahdistaToiseen() {
        ohjain.soita()
        kello(1.0)
        assertEquals(0, ohjain.tahti)
        kello(2.5)
        assertEquals(1, ohjain.tahti)
        assertEquals(Esitysohjain.Tila.soi, ohjain.tila)
        // Two bars of 2 s end at 4.0, so 4.1 is past the end.
        kello(4.1)
        assertEquals(Esitysohjain.Tila.päättynyt, ohjain.tila)
    }

    @Test
    fun harjoitteluOdottaaPortilla() {
        ohjain.harjoittele(Odotettava.melodia, Vaatimustaso.tarkka, 0, laite)
        ohjain.soita()
        // The clock has run 3 s, yet the display stays at the first note's gate.
        kello(3.0)
        assertEquals(0.0, ohjain.näyttöhetki)
        assertEquals(Odotustarkistin.Arvio.väärin, ohjain.syöte(Soivat(mapOf(62 to 1.0)), "kosketin"))
        assertEquals(Odotustarkistin.Arvio.oikein, ohjain.syöte(Soivat(mapOf(60 to 1.0)), "kosketin"))
        // Kello jatkaa portin hetkestä ja pysähtyy seuraavalle portille (d, 0,5 s).
        kello(3.2)
        assertEquals(0.2, ohjain.näyttöhetki, 1e-9)
        kello(5.0)
        assertEquals(0.5, ohjain.näyttöhetki, 1e-9)
    }
}
