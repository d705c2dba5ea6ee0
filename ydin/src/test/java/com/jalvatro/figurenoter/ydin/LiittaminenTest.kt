/*
 * Checks that pasting a copy of bar 1 at index 0 of a piece with a pickup gives three bars,
 * reports the range 0..0, clears kohotahti and keeps the tempo.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.test.assertEquals
import org.junit.Test

class LiittaminenTest {
    @Test fun alkuunLiitettäessäKohotahtiPoistuuJaTempoSäilyy() {
        val k = Kappale(nimi = "K", tempo = 90.0, kohotahti = 1.0, tahdit = listOf(
            Tahti(listOf(Sävel(Sävelnimi.g))), Tahti(listOf(Sävel(Sävelnimi.c, kesto = Kesto.koko)))))
        val (uusi, alue) = k.liitä(k.kopioi(1..1), 0)
        assertEquals(0..0, alue)
        assertEquals(3, uusi.tahdit.size)
        assertEquals(0.0, uusi.kohotahti)
        assertEquals(90.0, uusi.tempo)
    }
}
