/*
 * Tests parsing of plain chord charts and ChordPro text, comparing bars as (beat, chord name)
 * pairs.
 */
package com.jalvatro.figurenoter.tuonti

import kotlin.test.Test
import kotlin.test.assertEquals

class SointulappuTest {
    private fun soinnut(teksti: String, nimi: String = "") = Sointulappu.jäsennä(teksti, nimi).let { k ->
        k.nimi to k.tahdit.map { t -> t.soinnut.map { it.isku to it.sointu.nimi } }
    }

    @Test
    fun sointukulku() {
        // Bars split at |, and a bar's second chord lands on beat 2.0.
        assertEquals("Lappu" to listOf(listOf(0.0 to "C"), listOf(0.0 to "F", 2.0 to "G"), listOf(0.0 to "C")),
            soinnut("C | F G | C", "Lappu"))
    }

    @Test
    fun chordPro() {
        val teksti = "{title: Tuiki}\n[C]Tuiki tuiki [G]tähtönen"
        // The title directive supplies the name, and each bracketed chord starts a new bar.
        assertEquals("Tuiki" to listOf(listOf(0.0 to "C"), listOf(0.0 to "G")), soinnut(teksti))
        assertEquals(listOf(listOf("Tuiki", "tuiki"), listOf("tähtönen")),
            Sointulappu.jäsennä(teksti).tahdit.map { t -> t.tapahtumat.mapNotNull { it.tavu } })
    }
}
