package com.jalvatro.figurenoter.ydin

import kotlin.math.max

object Mitat {
    const val yksikkö = 34.0
    const val symboli = 24.0
    const val häntäKorkeus = 11.0
    /** Tauon korkeus. */
    const val taukoKorkeus = 14.0
    /** Yhden sävelraidan korkeus. */
    const val sävelraita = 42.0
    /** Yhden tekstiraidan korkeus. */
    const val tavuraita = 22.0
    /** Soinnunimiraidan korkeus. */
    const val sointuraita = 24.0
    /** Tahdin sisäinen reunatila. */
    const val tahtiPadding = 6.0
    const val kertausTila = 8.0
    const val reunaviiva = 1.0
    const val riviväli = 12.0
    const val sivuLeveys = 680.0
    const val tavuKoko = 13.0
    const val sointuKoko = 12.0
    const val sointuLaatikkoLeveys = 30.0
    const val sointuPoikkeusKoko = 8.0
    const val nimilappu = 64.0
    const val pieninPaikka = 12.0

    /**
     * Yhden kappaletahdin korkeus valitussa näkymässä.
     *
     * @param lisäraitoja melodian lisäraitojen määrä
     * @param tekstirivejä sanoitusten tarvitsema määrä, vähintään yksi
     */
    fun tahtiKorkeus(
        näkymä: Näkymä,
        lisäraitoja: Int = 0,
        tekstirivejä: Int = 1,
    ): Double {
        // Each extra track adds one more melody track; with one extra track this is 42 * 2 = 84.
        val melodia =
            if (näkymä.näytäMelodia) sävelraita * (1 + lisäraitoja).toDouble() else 0.0
        // Lyrics always take at least one track, so zero or a negative count still gives 22.
        val sanat = tavuraita * max(tekstirivejä, 1).toDouble()
        val soinnut = if (näkymä.näytäSoinnut) sointuraita else 0.0
        // The melodia view with defaults gives 42 + 22 + 24 = 88.
        return melodia + sanat + soinnut
    }
}
