package com.jalvatro.figurenoter.ydin

import kotlin.math.floor
import kotlin.math.roundToInt

// ─────────────────────────────── Tahtilajin johdannaiset ─────────────────────────────── //

/**
 * Valittavissa olevat tahtilajit.
 */
val Tahtilaji.Companion.valittavat: List<Tahtilaji>
    get() = listOf(
        Tahtilaji(2, 4),
        Tahtilaji(3, 4),
        Tahtilaji(4, 4),
        Tahtilaji(5, 4),
        Tahtilaji(2, 2),
        Tahtilaji(3, 8),
        Tahtilaji(6, 8),
        Tahtilaji(12, 8),
    )

/** Tahtilaji merkkijonona, esim. "4/4". */
val Tahtilaji.nimi: String get() = "$osoittaja/$nimittäjä"

/**
 * Jäsentää tahtilajin merkkijonosta ("osoittaja/nimittäjä").
 * Nimittäjän pitää olla sallittujen joukossa (1, 2, 4 tai 8).
 * @return null, jos ei kelvollinen.
 */
fun Tahtilaji.Companion.nimestä(nimi: String): Tahtilaji? {
    // Empty pieces are dropped, so "3//4", "/3/4" and "3/4/" still parse as 3/4, while a space
    // makes toIntOrNull fail.
    val osat = nimi.split("/").filter { it.isNotEmpty() }
    if (osat.size != 2) return null
    val o = osat[0].toIntOrNull() ?: return null
    val n = osat[1].toIntOrNull() ?: return null
    return if (o > 0 && n in Tahtilaji.sallitutNimittäjät) Tahtilaji(o, n) else null
}

/** Onko kyseessä yhdistetty tahtilaji (kahdeksasosissa, osoittaja kolmella jaollinen ja vähintään 6: 6/8, 9/8, 12/8 …). */
val Tahtilaji.onYhdistetty: Boolean
    get() = nimittäjä == 8 && osoittaja % 3 == 0 && osoittaja >= 6

/** Iskun pituus neljäsosina; yhdistetyssä tahtilajissa pisteellinen neljäsosa. */
val Tahtilaji.isku: Double
    get() = if (onYhdistetty) 1.5 else 4.0 / nimittäjä

/** Iskujen määrä tahdissa, vähintään 1. */
val Tahtilaji.iskuja: Int
    get() = maxOf(1, (kesto / isku).roundToInt())

/** Onko tahdin puolivälissä sointu: iskuja on parillinen määrä ja puoliväli osuu kokonaiselle neljäsosalle. */
val Tahtilaji.sointuPuolivälissä: Boolean
    get() {
        // The floor test is true only when half the bar is a whole number of quarters.
        val puoli = kesto / 2; return iskuja % 2 == 0 && puoli == floor(puoli)
    }

/** Kohotahdin pituuksien yksikkö neljäsosina: nimittäjän mukainen nuottiarvo, enintään neljäsosa. */
val Tahtilaji.kohotahdinYksikkö: Double
    get() = minOf(1.0, 4.0 / nimittäjä)

/**
 * Sallitut kohotahtien pituudet neljäsosina: yksikön kerrannaiset, kokonaista tahtia lyhyemmät.
 */
val Tahtilaji.kohotahtivaihtoehdot: List<Double>
    get() {
        // For example, 6/8 has a unit of 0.5 quarters and 2/2 is capped at 1.0. Rounding absorbs
        // division error, and if the bar holds only one unit the list is empty.
        val määrä = (kesto / kohotahdinYksikkö).roundToInt() - 1 // yksiköitä tahdissa, koko tahtia lukuun ottamatta
        return if (määrä < 1) emptyList() else (1..määrä).map { it * kohotahdinYksikkö }
    }
// ─────────────────────────────── Pituuksien johdannaiset ─────────────────────────────── //

/**
 * Jakaa annetun määrän neljäsosia pituuksiksi käymällä [Pituus.Companion.kaikki] läpi käänteisessä järjestyksessä
 * ja ottamalla kutakin niin monta kuin mahtuu.
 * @param neljäsosia jaettava kesto neljäsosina
 */
fun Pituus.Companion.täyttö(neljäsosia: Double): List<Pituus> {
    var jäljellä = neljäsosia
    val tulos = mutableListOf<Pituus>()
    // Lengths are taken greedily from the end of kaikki backwards, and any remainder shorter than
    // every length is dropped without error.
    for (pituus in kaikki.reversed()) {
        // pieni toleranssi liukulukujen pyöristysvirheille
        while (pituus.leveys <= jäljellä + 1e-6) {
            tulos += pituus; jäljellä -= pituus.leveys
        }
    }
    return tulos
}
