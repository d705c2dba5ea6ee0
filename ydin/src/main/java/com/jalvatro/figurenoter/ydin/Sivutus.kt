package com.jalvatro.figurenoter.ydin

import kotlin.ranges.until

/**
 * Siirtää kokonaiset rivit seuraavalle sivulle, kun rivi ei enää mahdu
 * käytettävissä olevaan tilaan.
 */
object Sivutus {
    fun jaa(
        rivienKorkeudet: List<Double>,
        tila: Double,
        otsikko: Double,
        loppuosa: Double = 0.0,
    ): List<IntRange> {
        val sivut = mutableListOf<IntRange>()
        var sivunAlku = 0
        var käytetty = otsikko

        // A row is moved only when the current page already holds one, so a row taller than tila
        // still gets a page of its own. Example: heights 40, 40, 40, tila 100, otsikko 30 gives
        // pages 0..0 and 1..2.
        rivienKorkeudet.forEachIndexed { indeksi, korkeus ->
            if (käytetty + korkeus > tila && indeksi > sivunAlku) {
                sivut += sivunAlku until indeksi
                sivunAlku = indeksi
                // Only the first page reserves room for the title.
                käytetty = 0.0
            }
            käytetty += korkeus
        }

        // The last page is always added, even as an empty range when there are no rows.
        sivut += sivunAlku until rivienKorkeudet.size
        // Loppuosa ei mahdu viimeiselle sivulle: lisätään tyhjä sivu sitä varten.
        if (loppuosa > 0 && käytetty + loppuosa > tila) {
            sivut += rivienKorkeudet.size until rivienKorkeudet.size
        }
        return sivut
    }
}
