package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappaleoletukset
import com.jalvatro.figurenoter.ydin.nimi
import com.jalvatro.figurenoter.ydin.teksti
import com.jalvatro.figurenoter.ydin.uusiSointulehti

/**
 * Uusien kappaleiden oletukset. Tahtilaji, sävellaji ja tempo luetaan asetuksista ja tallennetaan niihin.
 */
object Uudetkappaleet {
    const val tempoAvain = "tempo"
    const val tahtilajiAvain = "oletus.tahtilaji"
    const val sävellajiAvain = "oletus.savellaji"

    /**
     * Reads the settings again on every access, so a later tallenna is seen by the next uusi; an
     * empty stored string is passed on as null.
     */
    val nykyiset: Kappaleoletukset
        get() = Kappaleoletukset.tekstistä(
            tahtilaji = Asetukset.oletustahtilaji.ifEmpty { null },
            sävellaji = Asetukset.oletussävellaji.ifEmpty { null },
            tempo = Asetukset.tempo,
        )

    /** Muistaa arvot seuraavia kappaleita varten. Ei muuta avoimen kappaleen tahtilajia, eikä aloitustempoa. */
    fun tallenna(oletukset: Kappaleoletukset) {
        // The values are stored as text (nimi, teksti), in the same form nykyiset later passes to
        // Kappaleoletukset.tekstistä.
        Asetukset.tempo = oletukset.tempo
        Asetukset.oletustahtilaji = oletukset.tahtilaji.nimi
        Asetukset.oletussävellaji = oletukset.sävellaji.teksti
    }

    /** Uusi tyhjä sointulehti nykyisillä oletuksilla. */
    fun uusi(): Kappale = nykyiset.sovella(uusiSointulehti())
}
