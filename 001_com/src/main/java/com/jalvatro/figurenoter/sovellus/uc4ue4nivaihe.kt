package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.aani.Sointuanalyysi
import com.jalvatro.figurenoter.ydin.Tahtilaji

/**
 * Analyysinäkymän vaiheet.
 */
sealed interface uc4ue4nivaihe {
    /** Valintavaihe. */
    data object valinta : uc4ue4nivaihe
    /** Esikatselu: analyysin tulos, nimi ja valinnainen tahtilaji. */
    data class esikatselu(
        val analyysi: Sointuanalyysi,
        val nimi: String,
        val tahtilaji: Tahtilaji?,
    ) : uc4ue4nivaihe
    /**
     * Carries no data, so one shared instance serves; as a data object it has readable toString
     * and equality.
     */
    data object tallennus : uc4ue4nivaihe
    data object analysoidaan : uc4ue4nivaihe
}
