package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.soitin.Midikosketin
import com.jalvatro.figurenoter.ydin.MidiViesti

object Midi {
    /**
     * Reading this before main assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var kosketin: Midikosketin
}

/**
 * Nauhoituksen testikytkin (FIGURENOTER_NAUHOITUSTESTI): nauhoitukseen syötetään käsikirjoitetut
 * MIDI-painallukset annetussa rytmissä, vaikka koskettimia ei olisi.
 */
object Nauhoitustesti {
    var päällä = false

    /**
     * Painallukset muodossa `sävel@isku[/kesto]`, välilyönneillä tai pilkuilla erotettuina; sävel on
     * MIDI-numero, isku ja kesto neljäsosina ensimmäisestä iskusta, esim. "60@0 62@1 64@2/2".
     * null antaa oletusrytmin.
     */
    var rytmi: String? = null

    /** C-duurin alku neljäsosina ja lopuksi puolinuotti. */
    private const val oletus = "60@0 62@1 64@2 65@3 67@4/2 67@6/2"

    /** Syötteet ja niiden ajat sekunteina ensimmäisestä iskusta annetussa tempossa. */
    fun syötteet(tempo: Double): List<Pair<MidiViesti, Double>> {
        val neljäsosa = 60.0 / tempo
        return (rytmi ?: oletus).split(' ', ',', ';', '\n').mapNotNull { osa ->
            val sävel = osa.substringBefore('@').trim().toIntOrNull() ?: return@mapNotNull null
            val aika = osa.substringAfter('@', "").split('/')
            val isku = aika[0].trim().toDoubleOrNull() ?: return@mapNotNull null
            val kesto = aika.getOrNull(1)?.trim()?.toDoubleOrNull() ?: 1.0
            // The key is released a little before the next beat, as a player would.
            listOf(
                MidiViesti.alas(sävel) to isku * neljäsosa,
                MidiViesti.ylös(sävel) to (isku + kesto * 0.9) * neljäsosa,
            )
        }.flatten().sortedBy { it.second }
    }
}
