package com.jalvatro.figurenoter.ydin

/**
 * Soinnun nimi pohjakirjaimesta, etumerkistä ja liitteestä, esim. "F#m7".
 */
fun sointunimi(pohjasävel: Sävelnimi, etumerkki: Etumerkki?, liite: String): String =
    kirjain(pohjasävel, etumerkki) + merkki(etumerkki) + liite

/** H kirjoitetaan etumerkin kanssa B:nä (esim. "Bb"). */
private fun kirjain(pohjasävel: Sävelnimi, etumerkki: Etumerkki?): String =
    if (pohjasävel == Sävelnimi.h && etumerkki != null) "B" else pohjasävel.name.uppercase()

/**
 * Always ASCII, so a chord read with ♯ or ♭ is named with # or b.
 */
private fun merkki(etumerkki: Etumerkki?): String = when (etumerkki) {
    null -> ""
    Etumerkki.ylennys -> "#"
    Etumerkki.alennus -> "b"
}

/** Laadun kansainvälinen liite; laadulla muu tyhjä. */
val Sointulaatu.liite: String
    get() = when (this) {
        // muu yields an empty suffix, so a caller naming a muu chord must pass the raw suffix
        // itself.
        Sointulaatu.duuri, Sointulaatu.muu -> ""
        Sointulaatu.molli -> "m"
        Sointulaatu.seiska -> "7"
        Sointulaatu.molliSeiska -> "m7"
    }
