package com.jalvatro.figurenoter.ydin

val Säestysvaihe.nimi: String
    get() = when (this) {
        // Step labels number the stages 1–3, so a new stage label should follow the same pattern.
        Säestysvaihe.pohjasävel -> "1. Väri (pohjasävel)"
        Säestysvaihe.terssi -> "2. Väri ja kaveri (+ terssi)"
        Säestysvaihe.kolmisointu -> "3. Väri ja kaksi kaveria (kolmisointu)"
    }

/** Soinnun pohjaääni MIDI-sävelkorkeutena pienen oktaavin sävelenä. */
val Sointu.pohjaMidi: Int
    get() = Korkeus(pohjasävel, Oktaavi.pieni, pohjanEtumerkki).midi

/**
 * Soinnun äänet säestysvaiheen mukaan MIDI-sävelkorkeuksina.
 * Terssivaiheessa tyhjä äänilista korvautuu pelkällä pohjaäänellä.
 */
fun Sointu.midit(vaiheessa: Säestysvaihe): List<Int> = when (vaiheessa) {
    Säestysvaihe.pohjasävel -> listOf(pohjaMidi)
    // Keeps at most the first two notes; a chord with no notes still sounds its root.
    Säestysvaihe.terssi -> if (midit.isEmpty()) listOf(pohjaMidi) else midit.take(2)
    // The bass note is prepended only when it is not null.
    Säestysvaihe.kolmisointu -> listOfNotNull(bassoMidi) + midit
}
