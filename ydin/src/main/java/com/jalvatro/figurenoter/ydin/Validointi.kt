/*
 * Checks bar durations against the time signature and formats quarter counts for the messages.
 * Durations are summed from event widths in quarter notes. The main track is checked first, then
 * each extra track. Every mismatch is collected as an Epävarmuus with a one-based bar index.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.round

/**
 * Allowed floating-point gap between summed and expected durations, so sums such as 1/3 + 1/3 +
 * 1/3 still match 1.
 */
private const val toleranssi = 1e-6

/**
 * Quarters per bar: 6/8 gives 6 × 0.5 = 3.0.
 */
val Tahtilaji.kesto: Double get() = osoittaja * (4.0 / nimittäjä)
val Tahti.kesto: Double get() = tapahtumat.sumOf { it.leveys }

/**
 * Tarkistaa, että kunkin tahdin kestojen summa vastaa tahtilajia (tai kohotahdin
 * odotettua kestoa), ensin pääraidalla ja sitten jokaisella lisäraidalla erikseen.
 */
fun Kappale.validoiTahdit(): List<Epävarmuus> {
    val virheet = mutableListOf<Epävarmuus>()
    for ((i, tahti) in tahdit.withIndex()) {
        val odotettu = odotettuKesto(i)
        val todellinen = tahti.kesto
        if (abs(todellinen - odotettu) <= toleranssi) continue
        val nr = tahdinNumero(i)
        // A null bar number gets the pickup-bar wording, which names no time signature.
        virheet += if (nr != null) {
            Epävarmuus(i + 1,
                "Tahdin $nr kestojen summa on ${muotoile(todellinen)} neljäsosaa, " +
                    "mutta tahtilaji ${tahtilaji.osoittaja}/${tahtilaji.nimittäjä} " +
                    "odottaa ${muotoile(odotettu)}.", Epävarmuus.Lähde.validointi)
        } else {
            Epävarmuus(i + 1,
                "Kohotahdin kestojen summa on ${muotoile(todellinen)} neljäsosaa, " +
                    "mutta kohotahti on ${muotoile(odotettu)}.", Epävarmuus.Lähde.validointi)
        }
    }
    // Lisäraidat tahdeittain; tahti, jossa raidalla ei ole tapahtumia, ohitetaan.
    for (r in 1 until maxOf(1, raitoja)) {
        for ((i, tahti) in tahdit.withIndex()) {
            val raita = tahti.tapahtumat(r)
            if (raita.isEmpty()) continue
            val todellinen = raita.sumOf { it.leveys }
            val odotettu = odotettuKesto(i)
            if (abs(todellinen - odotettu) <= toleranssi) continue
            // Extra-track messages fall back to the one-based index when no bar number exists.
            val nr = tahdinNumero(i) ?: (i + 1)
            virheet += Epävarmuus(i + 1,
                "${raidanNimi(r)}: tahdin $nr kestojen summa on " +
                    "${muotoile(todellinen)} neljäsosaa, mutta tahtilaji " +
                    "${tahtilaji.osoittaja}/${tahtilaji.nimittäjä} odottaa " +
                    "${muotoile(odotettu)}.", Epävarmuus.Lähde.validointi)
        }
    }
    return virheet
}

/** Neljäsosien määrä kahden desimaalin tarkkuudella desimaalipilkulla, lopun nollat pois. */
fun muotoile(neljäsosia: Double): String {
    val tasailtu = abs(neljäsosia)
    // Rounds to hundredths before splitting: 2.5 → 250 → "2,5", 1.05 → "1,05", and -0.004 rounds
    // to 0 and prints "0" without a minus sign.
    val sadasosat = round(tasailtu * 100).toLong()
    val kokonaiset = sadasosat / 100
    val murto = (sadasosat % 100).toString().padStart(2, '0').trimEnd('0')
    val etumerkki = if (neljäsosia < 0 && sadasosat != 0L) "-" else ""
    return etumerkki + kokonaiset + if (murto.isEmpty()) "" else ",$murto"
}
