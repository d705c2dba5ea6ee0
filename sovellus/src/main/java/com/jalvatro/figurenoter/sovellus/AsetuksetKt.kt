package com.jalvatro.figurenoter.sovellus

/**
 * Luo asetuksen, joka luetaan ja kirjoitetaan annetuilla funktioilla.
 */
internal fun <T> asetus(
    avain: String,
    oletus: T,
    lue: (String) -> T?,
    kirjoita: (String, T) -> Unit
) = Asetus(avain, oletus, lue, kirjoita)
