package com.jalvatro.figurenoter.ydin

/**
 * Indexed by pitch class, so keep twelve entries in chromatic order.
 */
private val luokanNimet = listOf(
    Poikkeussävel(Sävelnimi.c, null), Poikkeussävel(Sävelnimi.c, Etumerkki.ylennys),
    Poikkeussävel(Sävelnimi.d, null), Poikkeussävel(Sävelnimi.d, Etumerkki.ylennys),
    Poikkeussävel(Sävelnimi.e, null), Poikkeussävel(Sävelnimi.f, null),
    Poikkeussävel(Sävelnimi.f, Etumerkki.ylennys), Poikkeussävel(Sävelnimi.g, null),
    Poikkeussävel(Sävelnimi.g, Etumerkki.ylennys), Poikkeussävel(Sävelnimi.a, null),
    Poikkeussävel(Sävelnimi.h, Etumerkki.alennus), Poikkeussävel(Sävelnimi.h, null))

fun Sävelnimi.ylös(kirjaimia: Int): Sävelnimi =
    Sävelnimi.entries[(Sävelnimi.entries.indexOf(this) + kirjaimia) % Sävelnimi.entries.size]

/**
 * mod keeps 0..11, so a flat on class 0 gives 11.
 */
val Poikkeussävel.luokka: Int get() = (sävelnimi.puolisävelaskeleet + when (etumerkki) {
    Etumerkki.ylennys -> 1; Etumerkki.alennus -> -1; null -> 0}).mod(12)

val Poikkeussävel.nimi: String get() = sointunimi(sävelnimi, etumerkki, "")

/**
 * For muu the suffix follows the root in the stored name, minus any slash part when basso is set.
 */
val Sointu.nimenLiite: String get() = if (laatu != Sointulaatu.muu) laatu.liite else {
    val pohja = sointunimi(pohjasävel, pohjanEtumerkki, "")
    val liite = if (nimi.startsWith(pohja)) nimi.drop(pohja.length) else ""
    val kauttaviiva = liite.lastIndexOf('/')
    if (basso != null && kauttaviiva >= 0) liite.substring(0, kauttaviiva) else liite }

fun sointunimi(pohjasävel: Sävelnimi, etumerkki: Etumerkki?, liite: String,
               basso: Poikkeussävel?): String =
    sointunimi(pohjasävel, etumerkki, liite) + (basso?.let { '/' + it.nimi } ?: "")

val Sointu.rakenne: Sointurakenne? get() = Sointurakenne.liitteelle(nimenLiite)

val Sointu.pohjanLuokka: Int get() = Poikkeussävel(pohjasävel, pohjanEtumerkki).luokka

fun Sointu.sävel(väli: Väli): Poikkeussävel {
    val kirjain = pohjasävel.ylös(väli.kirjaimia)
    // E.g. class 9 plus 7 semitones gives 4.
    val tavoite = (pohjanLuokka + väli.puolisävelet) % 12
    // Tavoiteluokan etäisyys kirjaimen perussävelestä välillä -6..5
    return when ((tavoite - kirjain.puolisävelaskeleet + 6).mod(12) - 6) {
        -1 -> Poikkeussävel(kirjain, Etumerkki.alennus)
        0 -> Poikkeussävel(kirjain, null)
        1 -> Poikkeussävel(kirjain, Etumerkki.ylennys)
        else -> luokanNimet[tavoite]
    }
}

val Sointu.merkittävätPoikkeussävelet: List<Poikkeussävel> get() {
    val kolmisointu = rakenne?.kolmisointu ?: listOf()
    // Computed accidentals first, then stored ones not already listed.
    val lasketut = kolmisointu.map(this::sävel).filter { it.etumerkki != null }
    return lasketut + poikkeussävelet.filter { !lasketut.contains(it) }
}

val Sointu.lisäsävelet: List<Poikkeussävel> get() = (rakenne?.lisät ?: listOf()).map(this::sävel)
