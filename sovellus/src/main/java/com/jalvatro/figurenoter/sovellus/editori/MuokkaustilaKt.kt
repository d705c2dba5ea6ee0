/*
 * Moves a chord-slot selection along a bar's slots and across bar edges, and continues placement
 * from a selection. paikka steps through the offsets from sointupaikat. valinta passes the layouts
 * of the current and next bar to jatkaSijoitusta and wraps its next position as a Paikkavalinta.
 */
package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Iskuruudukko
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Leveys
import com.jalvatro.figurenoter.ydin.Sijoittelutapa
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.jatkaSijoitusta
import com.jalvatro.figurenoter.ydin.sointupaikat

/**
 * Siirtää valintaa suuntaan [suunta] tahdin sointupaikkojen yli. Tahdin reunalla siirrytään
 * seuraavan tahdin alkuun tai edellisen tahdin viimeiseen sointupaikkaan.
 */
fun Kappale.paikka(
    valinta: Paikkavalinta,
    suunta: Int,
    ruudukko: Iskuruudukko = Iskuruudukko.neljäsosa,
): Paikkavalinta {
    val paikat: List<Double> = sointupaikat(valinta.tahti, ruudukko)
    // Takes the last slot at or before the beat, with 1e-6 absorbing float error; a beat before
    // every slot gives -1, clamped to 0. Example: slots [0.0, 1.0, 2.0], beat 1.5 gives index 1,
    // and direction +1 selects 2.0.
    val nykyinen = paikat.indexOfLast { it <= valinta.isku + 1e-6 }.coerceAtLeast(0)
    val uusi = nykyinen + suunta
    return if (uusi in paikat.indices) {
        Paikkavalinta(valinta.tahti, paikat[uusi])
    } else if (suunta > 0 && valinta.tahti + 1 < tahdit.size) {
        Paikkavalinta(valinta.tahti + 1, 0.0)
    } else if (suunta < 0 && valinta.tahti > 0) {
        Paikkavalinta(valinta.tahti - 1, sointupaikat(valinta.tahti - 1, ruudukko).lastOrNull() ?: 0.0)
    } else {
        // At the first or last bar's edge the selection stays as it is.
        valinta
    }
}

/**
 * Jatkaa sijoitusta valinnasta [jatkaSijoitusta]lla ja palauttaa muutetun kappaleen sekä
 * seuraavan valinnan, jos sellainen on.
 */
fun Kappale.valinta(
    sijoituksenJälkeen: Paikkavalinta,
    tapa: Sijoittelutapa,
    ruudukko: Iskuruudukko,
    asettelut: List<Tahtiasettelu>,
    mitoitus: Leveys = Leveys(),
): Pair<Kappale, Paikkavalinta?> {
    val (k, seuraava) = jatkaSijoitusta(
        sijoituksenJälkeen.tahti, sijoituksenJälkeen.sijoitus, tapa, ruudukko,
        asettelu(asettelut, sijoituksenJälkeen.tahti),
        asettelu(asettelut, sijoituksenJälkeen.tahti + 1),
        mitoitus,
    )
    // A null next position yields no next selection.
    return k to seuraava?.let { (tahti, sijoitus) -> Paikkavalinta(tahti, sijoitus) }
}

/**
 * Matches a layout by its stored bar index, not by list position; none found gives null.
 */
private fun asettelu(asettelut: List<Tahtiasettelu>, i: Int): Tahtiasettelu? =
    asettelut.firstOrNull { it.indeksi == i }
