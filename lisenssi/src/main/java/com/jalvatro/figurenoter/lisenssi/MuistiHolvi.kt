/*
 * Keeps one license in memory; synchronized reads and writes let threads see the latest save, and
 * saving null clears it.
 */
package com.jalvatro.figurenoter.lisenssi

/** Muistissa säilyvä [Lisenssiholvi]. */
class MuistiHolvi(private var tallennettu: TallennettuLisenssi? = null) : Lisenssiholvi {
    @Synchronized override fun lue(): TallennettuLisenssi? = tallennettu
    @Synchronized override fun tallenna(lisenssi: TallennettuLisenssi?) { tallennettu = lisenssi }
}
