package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.ydin.Kappalelaji

/** Kirjaston yksi kappale listanäyttöä varten. */
data class KirjastonKappale(
    val polku: String,
    val nimi: String,
    val laji: Kappalelaji,
    val muokattu: Long,
)
