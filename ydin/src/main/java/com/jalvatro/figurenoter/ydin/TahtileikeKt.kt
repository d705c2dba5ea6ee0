@file:JvmName("TahtileikeKt")

package com.jalvatro.figurenoter.ydin

import kotlin.math.max
import kotlin.math.min

/**
 * Clamps the start into 0..size-1 and the end into -1..size-1. For example, size 5 and -2..9 give
 * 0..4, and an end before the first bar gives an empty range. A reversed range stays
 * reversed and selects nothing.
 */
private fun Kappale.rajattu(alue: IntRange): IntRange {
    val yläraja = max(0, tahdit.size - 1)
    return IntRange(
        min(max(alue.first, 0), yläraja),
        min(max(alue.last, -1), yläraja),
    )
}

/**
 * Kopioi alueen tahdit leikkeeksi. Kertausmerkit ja maali jätetään kopioista pois,
 * viimeisestä tahdista lisäksi rivinvaihto.
 */
fun Kappale.kopioi(alue: IntRange): Tahtileike {
    // Needed because rajattu on an empty list gives 0..0, and slicing that would throw.
    if (tahdit.isEmpty()) return Tahtileike(emptyList())
    val kopiot = tahdit.slice(rajattu(alue))
        .map { it.copy(kertausAlkaa = null, kertausLoppuu = null, maali = null) }
        .toMutableList()
    // Guard needed because a reversed range slices to an empty list.
    if (kopiot.isNotEmpty()) kopiot[kopiot.lastIndex] = kopiot.last().copy(rivinvaihto = null)
    return Tahtileike(kopiot)
}

/**
 * Liittää leikkeen tahdit ennen kohtaa [ennen]. Palauttaa uuden kappaleen ja
 * liitettyjen tahtien alueen.
 */
fun Kappale.liitä(leike: Tahtileike, ennen: Int): Pair<Kappale, IntRange> {
    // Clamped to 0..size, so addAll never throws. A position past the end appends.
    val kohta = min(max(ennen, 0), tahdit.size)
    val k = valmistele(leike, kohta)
    val uudet = k.tahdit.toMutableList().apply { addAll(kohta, leike.tahdit) }
    // If the clip has no bars, the returned range is kohta..kohta-1, which is empty.
    return k.copy(tahdit = uudet).normalisoiRaidat().siivoaViimeinenRivinvaihto() to
        IntRange(kohta, kohta + leike.tahdit.size - 1)
}

/**
 * Korvaa tahdit kohdasta [alkaen] alkaen leikkeen tahdeilla. Korvattujen tahtien
 * rivinvaihto, kertausmerkit ja maali säilyvät; kappaleen lopun yli menevät tahdit
 * lisätään perään.
 */
fun Kappale.liitäKorvaten(leike: Tahtileike, alkaen: Int): Pair<Kappale, IntRange> {
    val kohta = min(max(alkaen, 0), tahdit.size)
    val k = valmistele(leike, kohta)
    val uudet = k.tahdit.toMutableList()
    leike.tahdit.forEachIndexed { n, uusi ->
        val j = kohta + n
        // Clip bars past the current end are appended, so the piece can grow.
        if (j in uudet.indices) {
            val vanha = uudet[j]
            uudet[j] = uusi.copy(
                rivinvaihto = vanha.rivinvaihto,
                kertausAlkaa = vanha.kertausAlkaa,
                kertausLoppuu = vanha.kertausLoppuu,
                maali = vanha.maali,
            )
        } else {
            uudet += uusi
        }
    }
    return k.copy(tahdit = uudet).normalisoiRaidat().siivoaViimeinenRivinvaihto() to
        IntRange(kohta, kohta + leike.tahdit.size - 1)
}

/** Kopioi alueen ja liittää kopion heti alueen perään. */
fun Kappale.monista(alue: IntRange): Pair<Kappale, IntRange> =
    liitä(kopioi(alue), min(alue.last, tahdit.size - 1) + 1)

/**
 * Poistaa alueen tahdit. Jos alue alkaa ensimmäisestä tahdista ja kappaleessa on
 * kohotahti, kohotahti nollataan ensin.
 */
fun Kappale.poistaTahdit(alue: IntRange): Kappale {
    val r = rajattu(alue)
    var k = if (r.first == 0 && !r.isEmpty() && onKohotahti) copy(kohotahti = 0.0) else this
    for (i in r.last downTo r.first) k = k.poistaTahti(i)   // lopusta alkuun, jotta jäljellä olevien indeksit eivät muutu
    return k
}

/**
 * Valmistelee kappaleen liittämistä varten: sävelellinen leike vaihtaa kappaleen lajiksi
 * kuvionuotin, ja alkuun liitettäessä kohotahdillisen kappaleen kohotahti nollataan.
 */
private fun Kappale.valmistele(leike: Tahtileike, kohta: Int): Kappale {
    val sävelellinen = leike.tahdit.any { t ->
        (listOf(t.tapahtumat) + (t.lisäraidat ?: emptyList()))
            .any { r -> r.any { it is Sävel } }
    }
    var k = this
    if (sävelellinen) k = k.copy(laji = Kappalelaji.kuvionuotti)
    if (kohta == 0 && k.onKohotahti) k = k.copy(kohotahti = 0.0)
    return k
}
