package com.jalvatro.figurenoter.ydin

import kotlin.math.roundToInt

/**
 * Rumpu nuotin MIDI-korkeudesta; tuntematon korkeus luokitellaan
 * sävelluokan mukaan.
 */
fun Rumpu(sävel: Int): Rumpu {
    Rumpu.entries.firstOrNull { it.korkeus.midi == sävel }?.let { return it }
    // Kotlin % keeps the dividend's sign, so this folds negative input into 0…11; -1 gives 11.
    return when ((sävel % 12 + 12) % 12) {
        0, 1 -> Rumpu.virveli
        2, 3 -> Rumpu.crash
        4 -> Rumpu.korkeaTomi
        5, 6 -> Rumpu.hihat
        7, 8 -> if (sävel < Oktaavi.yksiviivainen.pohjaMidi) Rumpu.bassorumpu else Rumpu.keskitomi
        9, 10 -> Rumpu.ride
        else -> Rumpu.lattiatomi
    }
}

/**
 * Lisää kuvionuottikappaleeseen hihat-, virveli- ja bassorumpuraidat
 * kompeineen. Palauttaa kappaleen ja ensimmäisen lisätyn raidan; muun lajin
 * kappaleelle tai jos raidan lisäys epäonnistuu, alkuperäisen kappaleen ja null.
 */
fun Kappale.lisääRumpukomppi(
    melodianNimi: String = "Melodia",
    nimi: (Rumpu) -> String = { it.nimi },
): Pair<Kappale, Int?> {
    if (laji != Kappalelaji.kuvionuotti) return this to null
    var k = this
    var ensimmäinen: Int? = null
    val rumput = listOf(Rumpu.hihat, Rumpu.virveli, Rumpu.bassorumpu)
    for (rumpu in rumput) {
        val (lisätty, rId) = k.lisääRaita(nimi(rumpu), melodianNimi)
        // On failure the receiver is returned unchanged, dropping tracks added in earlier rounds.
        if (rId == null) return this to null
        k = lisätty.asetaSoitin(rId, Soitin.rummut)
        if (ensimmäinen == null) ensimmäinen = rId
        val tapahtumat = komppi(rumpu, tahtilaji)
        // Kohotahtia ei täytetä kompilla.
        val kohotahdillinen = k.onKohotahti
        k = k.copy(tahdit = k.tahdit.mapIndexed { i, tahti ->
            when {
                i == 0 && kohotahdillinen -> tahti
                else -> tahti.asetaTapahtumat(tapahtumat, rId)
            }
        })
    }
    return k to ensimmäinen
}

/**
 * Yhden rummun komppi tahtiin: hihat lyö kahdeksasosia, bassorumpu vahvoilla
 * iskuilla ja muut rummut heikoilla.
 */
fun komppi(rumpu: Rumpu, tahtilaji: Tahtilaji): List<Tapahtuma> {
    if (rumpu == Rumpu.hihat) {
        // An eighth is 0.5 of tahtilaji.kesto: a kesto of 3.0 gives 6 hits, and a fractional
        // remainder is rounded.
        val kahdeksasosia = (tahtilaji.kesto / 0.5).roundToInt()
        return List(kahdeksasosia) { rumpu.sävel(Pituus(Kesto.kahdeksasosa)) }
    }
    val isku = Pituus.lähin(tahtilaji.isku)
    return (0 until tahtilaji.iskuja).map { i ->
        val vahva = if (tahtilaji.iskuja % 3 == 0) i % 3 == 0 else i % 2 == 0
        // Bass drum takes the strong beats, other drums the weak ones; the skipped beats become
        // rests of the same length.
        if (vahva == (rumpu == Rumpu.bassorumpu)) {
            rumpu.sävel(isku)
        } else {
            Tauko(isku.kesto, isku.pisteellinen)
        }
    }
}
