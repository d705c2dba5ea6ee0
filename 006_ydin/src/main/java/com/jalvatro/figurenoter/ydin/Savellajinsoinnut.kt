package com.jalvatro.figurenoter.ydin

/**
 * The fifth degree appears twice, once plain and once with the "7" suffix.
 */
private val duurinAsteet = listOf(
    Aste(Vue4li(0, 0), ""),
    Aste(Vue4li.sekunti, "m"),
    Aste(Vue4li.suuriTerssi, "m"),
    Aste(Vue4li.kvartti, ""),
    Aste(Vue4li.kvintti, ""),
    Aste(Vue4li.kvintti, "7"),
    Aste(Vue4li.seksti, "m"),
)

/**
 * Eight degrees: the fifth gives a minor chord, a major chord and a "7" chord.
 */
private val mollinAsteet = listOf(
    Aste(Vue4li(0, 0), "m"),
    Aste(Vue4li.kvartti, "m"),
    Aste(Vue4li.kvintti, "m"),
    Aste(Vue4li.kvintti, ""),
    Aste(Vue4li.kvintti, "7"),
    Aste(Vue4li.pieniTerssi, ""),
    Aste(Vue4li(5, 8), ""),
    Aste(Vue4li(6, 10), ""),
)

/** Sävellajin tavalliset soinnut asteittain toonikasta laskettuina. */
val Sue4vellaji.tavallisetSoinnut: List<Sointu>
    get() {
        // The tonic has no suffix; each chord's suffix comes from its degree.
        val toonika = Sointu(perussävel, etumerkki, "")
        return (if (laatu == Sue4vellaji.Laatu.duuri) duurinAsteet else mollinAsteet).map { aste ->
            val pohja = sävel(toonika, aste.väli)
            Sointu(pohja.sävelnimi, pohja.etumerkki, aste.liite)
        }
    }
