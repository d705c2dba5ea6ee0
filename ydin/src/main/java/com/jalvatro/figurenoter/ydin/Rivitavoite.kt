package com.jalvatro.figurenoter.ydin

/** Riviasettelun sovitus tavoiteltuun tahtimäärään rivillä. */
object Rivitavoite {

    const val oletus: Int = 4

    /** Kokeiltavat tavukoot, 13…10pt. */
    val tavuKoot: List<Double>
        get() = generateSequence(13.0) { it - 1 }.takeWhile { it >= 10.0 }.toList()

    data class Sovitus(
        val mitoitus: Leveys,
        val yksiköt: List<Double>,
        /** Rivin tahtimäärä; null, kun tavoitetta ei käytetty. */
        val tahtejaRivilla: Int?,
    )

    /** Yhden tavukoon mittaukset, talletetaan välimuistiin koon mukaan. */
    private class Mitattu(
        val mitoitus: Leveys,
        val yksiköt: List<Double>,
        val vähimmäiset: List<Double>,
        val tavuleveydet: List<List<Double>>,
    )

    /**
     * Kokeilee tahtimääriä tavoitteesta alaspäin ja kullekin tavukokoja
     * suurimmasta pienimpään, kunnes rivitys onnistuu. Ilman tavoitetta
     * palautetaan vapaa asettelu; jos tavoite ei onnistu, vapaa asettelu
     * yhdellä tahdilla rivillä.
     */
    fun sovita(
        kappale: Kappale,
        tahtejaRivilla: Int?,
        mitoitus: Leveys = Leveys(),
        maxLeveys: Double = 680.0,
    ): Sovitus {
        val vapaa = Sovitus(mitoitus, mitoitus.ruudukonYksiköt(kappale), null)
        val tavoite = tahtejaRivilla
        // A target of 1 also falls back here, so tahtejaRivilla stays null rather than 1, and an
        // empty piece is never measured.
        if (tavoite == null || tavoite <= 1 || kappale.tahdit.isEmpty()) return vapaa

        // Measurements depend only on the size, so each of the four sizes is measured at most once
        // however many bar counts are tried.
        val mitatut = HashMap<Double, Mitattu>()

        fun mitattu(koko: Double): Mitattu = mitatut.getOrPut(koko) {
            val m = mitoitus.koolla(koko)
            Mitattu(
                m,
                m.ruudukonYksiköt(kappale),
                m.vähimmäisYksiköt(kappale),
                m.tavuleveydet(kappale),
            )
        }

        // Bar count outranks size: every size is tried before a bar is dropped, and 1 is left to
        // the fallback below.
        for (maxTahtia in tavoite downTo 2) {
            for (koko in tavuKoot) {
                val m = mitattu(koko)
                val kerroin = Rivitys.tavoitteenKerroin(
                    kappale.tahdit,
                    maxTahtia,
                    m.yksiköt,
                    m.vähimmäiset,
                    maxLeveys,
                    m.tavuleveydet,
                )
                if (kerroin != null) {
                    return Sovitus(
                        m.mitoitus,
                        Rivitys.kerro(m.yksiköt, m.vähimmäiset, kerroin),
                        maxTahtia,
                    )
                }
            }
        }
        // Reports 1 bar per row but keeps the original sizing and the free units.
        return Sovitus(mitoitus, vapaa.yksiköt, 1)
    }
}
