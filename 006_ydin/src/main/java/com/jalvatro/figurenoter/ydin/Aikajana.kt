package com.jalvatro.figurenoter.ydin

/** Soinnun sävelet MIDI-numeroina: pohjasävel ja rakenteen välit sen päälle. */
val Sointu.midit: List<Int>
    get() {
        val rakenne = rakenne ?: return emptyList()
        val pohja = Korkeus(pohjasävel, Oktaavi.pieni, pohjanEtumerkki).midi
        return listOf(pohja) + (rakenne.kolmisointu + rakenne.lisät).map { pohja + it.puolisävelet }
    }

/** Poikkeavan bassosävelen MIDI-numero: pohjasävelen alapuolella, enintään oktaavin verran. */
val Sointu.bassoMidi: Int?
    get() {
        val poikkeus = basso ?: return null
        val pohja = Korkeus(pohjasävel, Oktaavi.pieni, pohjanEtumerkki).midi
        // Adding 12 keeps the result in 0..11 even when the difference is negative. For example,
        // root class 0 and bass class 7 give (−7 + 12) % 12 = 5 steps down.
        val alas = ((pohjanLuokka - poikkeus.luokka) % 12 + 12) % 12
        // A bass of the same pitch class as the root lands a full octave below, never on the root
        // itself.
        return pohja - (if (alas == 0) 12 else alas)
    }
