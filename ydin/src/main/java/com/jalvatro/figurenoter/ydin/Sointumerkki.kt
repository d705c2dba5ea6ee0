package com.jalvatro.figurenoter.ydin

/**
 * Lukee kansainvälisen sointumerkin (kuten "C", "Am", "G7", "F#m7"). Palauttaa null, jos merkki on tyhjä
 * tai sen pohjasävel on tuntematon.
 */
fun Sointu(merkki: String): Sointu? {
    // Surrounding whitespace is dropped first, so " Am " parses like "Am". An empty or blank mark
    // returns null on the next line.
    val siivottu = merkki.trim()
    val ensimmäinen = siivottu.firstOrNull() ?: return null
    // The root letter is matched case-insensitively. "B" and "H" both give h.
    val pohja = pohjasävelet[ensimmäinen.uppercase()] ?: return null
    var loppu = siivottu.drop(1)
    var etumerkki: Etumerkki? = null
    // Only one accidental directly after the root is taken. A "b" here is always a flat, so "Bb"
    // is B flat.
    when (loppu.firstOrNull()) {
        '#', '♯' -> { etumerkki = Etumerkki.ylennys; loppu = loppu.drop(1) }
        'b', '♭' -> { etumerkki = Etumerkki.alennus; loppu = loppu.drop(1) }
    }
    // Basso kauttaviivan jälkeen, esim. "C/G" tai "Am/G#". Tunnistamaton basso jää osaksi liitettä.
    var liite = loppu
    var basso: Poikkeussävel? = null
    // The last slash is used, so only the text after it is tried as a bass.
    val kauttaviiva = liite.lastIndexOf('/')
    if (kauttaviiva >= 0) {
        // If that text is not a bare note with at most one accidental (e.g. "C6/9"), basso stays
        // null and the slash remains in the suffix.
        basso = sävel(liite.substring(kauttaviiva + 1))
        if (basso != null) {
            liite = liite.substring(0, kauttaviiva)
        }
    }
    val laatu = liitteenLaatu(liite)
    // A recognised suffix is written in its standard form ("Amin" gets "m"), while muu keeps the
    // suffix as typed.
    return Sointu(
        pohjasävel = pohja,
        pohjanEtumerkki = etumerkki,
        laatu = laatu,
        nimi = sointunimi(pohja, etumerkki, if (laatu == Sointulaatu.muu) liite else laatu.liite, basso),
        basso = basso,
    )
}

/** Rakentaa soinnun [pohjasävel]estä, [etumerkki]stä ja [liite]-päätteestä. */
fun Sointu(pohjasävel: Sävelnimi, etumerkki: Etumerkki?, liite: String, basso: Poikkeussävel? = null): Sointu {
    // Unlike the parser, this keeps liite as given in the name even when its quality is
    // recognised.
    val laatu = liitteenLaatu(liite)
    return Sointu(
        pohjasävel = pohjasävel,
        pohjanEtumerkki = etumerkki,
        laatu = laatu,
        nimi = sointunimi(pohjasävel, etumerkki, liite, basso),
        basso = basso,
    )
}

/**
 * Suffix lookup ignores case, except that a leading "M" not followed by a letter reads as "maj".
 * Any unlisted suffix becomes muu.
 */
private fun liitteenLaatu(liite: String): Sointulaatu {
    val hakuliite = if (liite.startsWith('M') && liite.getOrNull(1)?.isLetter() != true) "maj" + liite.drop(1) else liite
    return laadut[hakuliite.lowercase()] ?: Sointulaatu.muu
}

/**
 * Accepts exactly one note letter plus an optional single accidental. Empty or longer text gives
 * null.
 */
private fun sävel(teksti: String): Poikkeussävel? {
    val ensimmäinen = teksti.firstOrNull() ?: return null
    val nimi = pohjasävelet[ensimmäinen.uppercase()] ?: return null
    return when (teksti.drop(1)) {
        "" -> Poikkeussävel(nimi)
        "#", "♯" -> Poikkeussävel(nimi, Etumerkki.ylennys)
        "b", "♭" -> Poikkeussävel(nimi, Etumerkki.alennus)
        else -> null
    }
}

// Pohjasävelen kirjain -> sävelnimi.
private val pohjasävelet: Map<String, Sävelnimi> = mapOf(
    "A" to Sävelnimi.a,
    "B" to Sävelnimi.h,
    "C" to Sävelnimi.c,
    "D" to Sävelnimi.d,
    "E" to Sävelnimi.e,
    "F" to Sävelnimi.f,
    "G" to Sävelnimi.g,
    // Suomalainen/saksalainen H on sama sävel kuin kansainvälinen B.
    "H" to Sävelnimi.h,
)

// Kansainvälinen liite -> laatu. "" on duuri. Tuntematon liite tulkitaan kutsujassa laaduksi muu.
private val laadut: Map<String, Sointulaatu> = mapOf(
    "" to Sointulaatu.duuri,
    "maj" to Sointulaatu.duuri,
    "m" to Sointulaatu.molli,
    "mi" to Sointulaatu.molli,
    "min" to Sointulaatu.molli,
    "7" to Sointulaatu.seiska,
    "m7" to Sointulaatu.molliSeiska,
    "mi7" to Sointulaatu.molliSeiska,
    "min7" to Sointulaatu.molliSeiska,
)
