/*
 * Models the analysis view's phases as a sealed interface, so an exhaustive when must cover all
 * four; only the preview phase carries data.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Sointuanalyysi
import com.jalvatro.figurenoter.ydin.Tahtilaji

/**
 * Analyysinäkymän vaiheet.
 */
sealed interface Äänivaihe {
    /** Valintavaihe. */
    data object valinta : Äänivaihe
    /** Esikatselu: analyysin tulos, nimi ja valinnainen tahtilaji. */
    data class esikatselu(
        val analyysi: Sointuanalyysi,
        val nimi: String,
        val tahtilaji: Tahtilaji?,
    ) : Äänivaihe
    data object tallennus : Äänivaihe
    data object analysoidaan : Äänivaihe
}
