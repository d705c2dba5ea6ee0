package com.jalvatro.figurenoter.sovellus.editori

/** Valikon riviä vastaava tieto. */
private class Valikkovaihtoehto(
    val nimi: String,
    val valittu: Boolean,
    val tunniste: String,
    val valitse: () -> Unit,
)
