@file:JvmName("TuontiKt")

package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Kirjoitusasu
import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.pohjaMidi

import kotlin.math.max
import kotlin.math.min

/** Lisää validointiepävarmuuden vain, jos samaa viestiä ei vielä ole listassa. */
fun MutableList<Epävarmuus>.merkitseKerran(tahti: Int?, viesti: String) {
    // Duplicates are matched by message alone, so the same message for a different bar is not
    // added.
    if (none { it.viesti == viesti }) add(Epävarmuus(tahti, viesti, Epävarmuus.Lähde.validointi))
}

/** Sävellaji etumerkkien kvinttimäärästä (rajattuna välille −7…7) duurina tai mollina. */
fun Sävellaji(kvintit: Int, molli: Boolean): Sävellaji {
    val rajattu = min(7, max(-7, kvintit))
    // Each fifth is 7 semitones; adding 12 keeps negatives in range, e.g. −3 gives −21 % 12 = −9,
    // then 3.
    var luokka = (((rajattu * 7) % 12) + 12) % 12
    // The relative minor lies 9 semitones above the major: 0 fifths as minor gives 9.
    if (molli) luokka = (luokka + 9) % 12
    val korkeus = Korkeus(
        Oktaavi.yksiviivainen.pohjaMidi + luokka,
        if (rajattu < 0) Kirjoitusasu.alennus else Kirjoitusasu.ylennys,
    )!!
    return Sävellaji(korkeus.sävelnimi, korkeus.etumerkki, if (molli) Sävellaji.Laatu.molli else Sävellaji.Laatu.duuri)
}

// Poistaa alusta ja lopusta vain sarkaimet ja välilyöntimerkit, ei esimerkiksi rivinvaihtoja.
fun String.trimVälilyönnit(): String = trim { it == '\t' || it.category == CharCategory.SPACE_SEPARATOR }
