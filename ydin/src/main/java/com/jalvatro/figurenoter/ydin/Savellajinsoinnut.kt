/*
 * Builds a key's usual chords. A tonic chord is made from the key's root, each degree's interval
 * is applied to it with sävel, and the resulting note gets that degree's chord suffix. Major and
 * minor keys use separate degree lists.
 */
package com.jalvatro.figurenoter.ydin

private val duurinAsteet = listOf(
    Aste(Väli(0, 0), ""),
    Aste(Väli.sekunti, "m"),
    Aste(Väli.suuriTerssi, "m"),
    Aste(Väli.kvartti, ""),
    Aste(Väli.kvintti, ""),
    Aste(Väli.kvintti, "7"),
    Aste(Väli.seksti, "m"),
)

private val mollinAsteet = listOf(
    Aste(Väli(0, 0), "m"),
    Aste(Väli.kvartti, "m"),
    Aste(Väli.kvintti, "m"),
    Aste(Väli.kvintti, ""),
    Aste(Väli.kvintti, "7"),
    Aste(Väli.pieniTerssi, ""),
    Aste(Väli(5, 8), ""),
    Aste(Väli(6, 10), ""),
)

/** Sävellajin tavalliset soinnut asteittain toonikasta laskettuina. */
val Sävellaji.tavallisetSoinnut: List<Sointu>
    get() {
        val toonika = Sointu(perussävel, etumerkki, "")
        return (if (laatu == Sävellaji.Laatu.duuri) duurinAsteet else mollinAsteet).map { aste ->
            val pohja = toonika.sävel(aste.väli)
            Sointu(pohja.sävelnimi, pohja.etumerkki, aste.liite)
        }
    }
