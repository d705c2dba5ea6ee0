/*
 * Records three timed MIDI presses through Nauhoitusohjain and checks that their lengths come out
 * as note values in the first bar. Press times are passed explicitly, so the test clock moves only
 * for the start and the stop.
 */
package com.jalvatro.figurenoter.soitin.nauhoitus

import com.jalvatro.figurenoter.soitin.Midikosketin
import com.jalvatro.figurenoter.soitin.esitys.Testikello
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.MidiViesti
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahtilaji
import org.junit.Test
import kotlin.test.assertEquals

class NauhoitusohjainTest {
    @Test
    fun painalluksistaTuleeOikeanPituisiaSäveliä() {
        val laite = Testikello().apply { kello = 10.0 }
        // Empty käynnistä and pysäytä keep the keyboard from touching any device, so messages come
        // only through välitä.
        val kosketin = object : Midikosketin() {
            override fun käynnistä() {}
            override fun pysäytä() {}
        }
        val ohjain = Nauhoitusohjain(laite, kosketin, Nauhoitusohjain.Asetukset(
            120.0, Tahtilaji.neljäNeljäsosaa, Sävellaji(Sävelnimi.c), esisyöttö = false, metronomi = false))
        ohjain.aloita()
        // c puolikas (1 s), d ja e neljäsosat (0,5 s) tempossa 120.
        for ((midi, alku, loppu) in listOf(Triple(60, 10.0, 11.0), Triple(62, 11.0, 11.5), Triple(64, 11.5, 12.0))) {
            kosketin.välitä(MidiViesti.alas(midi), alku)
            kosketin.välitä(MidiViesti.ylös(midi), loppu)
        }
        // Ending at 12.0 gives 2 s of recording, one 4/4 bar at tempo 120.
        laite.kello = 12.0
        ohjain.lopeta()
        // filterIsInstance keeps the notes and drops any rests.
        val sävelet = ohjain.tulos!!.tahdit.first().tapahtumat.filterIsInstance<Sävel>()
        assertEquals(listOf(Sävelnimi.c, Sävelnimi.d, Sävelnimi.e), sävelet.map { it.sävelnimi })
        assertEquals(listOf(Kesto.puoli, Kesto.neljäsosa, Kesto.neljäsosa), sävelet.map { it.kesto })
    }
}
