/*
 * Names a chord from MIDI note numbers by reducing them to pitch classes and testing each
 * candidate root against a fixed table of interval sets, bass class first. The first table entry
 * whose intervals equal the sorted distances from the root wins. Failing every root gives the bass
 * class with quality muu and suffix "?".
 */
package com.jalvatro.figurenoter.ydin

/**
 * Tunnistaa soinnun nuottiluokista (MIDI mod 12). Juureksi kokeillaan ensin
 * bassonuotin luokkaa ja sitten muita luokkia nousevassa järjestyksessä.
 * Tunnistaa yleiset 3-4 nuottiset soinnut; tuntematon rakenne = "muu".
 */
object Soinnuntunnistus {

    /**
     * Matching uses exact list equality, so askeleet must be sorted ascending and begin with 0.
     */
    private class Rakenne(val askeleet: List<Int>, val laatu: Sointulaatu, val liite: String)

    // osajoukko mod 12 askelina pohjasta -> laatu ja nimen liite
    private val rakenteet = listOf(
        Rakenne(listOf(0, 4, 7), Sointulaatu.duuri, ""),
        Rakenne(listOf(0, 3, 7), Sointulaatu.molli, "m"),
        Rakenne(listOf(0, 4, 7, 10), Sointulaatu.seiska, "7"),
        Rakenne(listOf(0, 3, 7, 10), Sointulaatu.molliSeiska, "m7"),
        Rakenne(listOf(0, 4, 7, 11), Sointulaatu.muu, "maj7"),
        Rakenne(listOf(0, 5, 7), Sointulaatu.muu, "sus4"),
        Rakenne(listOf(0, 2, 7), Sointulaatu.muu, "sus2"),
        Rakenne(listOf(0, 3, 6), Sointulaatu.muu, "dim"),
        Rakenne(listOf(0, 3, 6, 9), Sointulaatu.muu, "dim7"),
        Rakenne(listOf(0, 4, 8), Sointulaatu.muu, "aug"),
        Rakenne(listOf(0, 4, 7, 9), Sointulaatu.muu, "6"),
        Rakenne(listOf(0, 3, 7, 9), Sointulaatu.muu, "m6")
    )

    // luokka 0..11 -> (sävelnimi, etumerkki)
    private val nimet = listOf(
        Sävelnimi.c to null,
        Sävelnimi.c to Etumerkki.ylennys,
        Sävelnimi.d to null,
        Sävelnimi.d to Etumerkki.ylennys,
        Sävelnimi.e to null,
        Sävelnimi.f to null,
        Sävelnimi.f to Etumerkki.ylennys,
        Sävelnimi.g to null,
        Sävelnimi.g to Etumerkki.ylennys,
        Sävelnimi.a to null,
        Sävelnimi.h to Etumerkki.alennus,
        Sävelnimi.h to null
    )

    fun tunnista(midit: List<Int>): Sointu? {
        val luokat = midit.map { luokka(it) }.toSet().toList()
        val matalin = midit.minOrNull()
        /**
         * Empty input, a single note or only octaves of one class yields null.
         */
        if (luokat.size < 2 || matalin == null) return null
        val basso = luokka(matalin)

        /**
         * Example: MIDI 52, 55, 60 gives classes 4, 7, 0 and bass 4; root 4 gives steps 0, 3, 8
         * (no match), and root 0 gives 0, 4, 7, a major chord on C.
         */
        for (pohja in listOf(basso) + luokat.filter { it != basso }.sorted()) {
            // Adding 12 before the second modulo keeps negative differences in 0..11, so 0 - 4
            // becomes 8.
            val askeleet = luokat.map { (it - pohja).let { x -> ((x % 12) + 12) % 12 } }.sorted()
            val osuma = rakenteet.firstOrNull { it.askeleet == askeleet }
            if (osuma != null) return sointu(pohja, osuma.laatu, osuma.liite)
        }
        return sointu(basso, Sointulaatu.muu, "?")
    }

    private fun luokka(midi: Int) = ((midi % 12) + 12) % 12

    private fun sointu(luokka: Int, laatu: Sointulaatu, liite: String): Sointu {
        // luokka is always 0..11 here, so it indexes all twelve entries of nimet.
        val (nimi, merkki) = nimet[luokka]
        return Sointu(nimi, merkki, laatu, sointunimi(nimi, merkki, liite))
    }
}
