package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Ominaisuustaso

/**
 * Ominaisuustason alkuasetus. Lähtötaso saadaan ydinlogiikasta
 * ([Ominaisuustaso.alkutaso]) ja tallennetaan asetukseen `"ominaisuudet.taso"`.
 */
object Ominaisuudet {

    /** Määrittää lähtötason, jos kelvollista tasoa ei ole vielä tallennettu. Virheet ohitetaan. */
    fun alusta() {
        // Any failure is swallowed, so startup continues with nothing stored.
        runCatching {
            val tallennettu = Asetusvarasto.teksti("ominaisuudet.taso")
            // The lambda is inline, so this return leaves alusta without writing. A stored name
            // that matches no entry counts as unset.
            if (Ominaisuustaso.entries.any { it.name == tallennettu }) return // oli jo tallennettu
            val taso = Ominaisuustaso.alkutaso(tallennettu, Asetusvarasto.avaimet())
            Asetusvarasto.aseta("ominaisuudet.taso", taso.name)
        }
    }
}
