package com.jalvatro.figurenoter.ydin

/**
 * Indexed by pitch class, so keep twelve entries in chromatic order.
 */
private val luokanNimet = listOf(
    Poikkeussue4vel(Sue4velnimi.c, null), Poikkeussue4vel(Sue4velnimi.c, Etumerkki.ylennys),
    Poikkeussue4vel(Sue4velnimi.d, null), Poikkeussue4vel(Sue4velnimi.d, Etumerkki.ylennys),
    Poikkeussue4vel(Sue4velnimi.e, null), Poikkeussue4vel(Sue4velnimi.f, null),
    Poikkeussue4vel(Sue4velnimi.f, Etumerkki.ylennys), Poikkeussue4vel(Sue4velnimi.g, null),
    Poikkeussue4vel(Sue4velnimi.g, Etumerkki.ylennys), Poikkeussue4vel(Sue4velnimi.a, null),
    Poikkeussue4vel(Sue4velnimi.h, Etumerkki.alennus), Poikkeussue4vel(Sue4velnimi.h, null))

fun Sue4velnimi.ylös(kirjaimia: Int): Sue4velnimi =
    Sue4velnimi.entries[(Sue4velnimi.entries.indexOf(this) + kirjaimia) % Sue4velnimi.entries.size]

/**
 * mod keeps 0..11, so a flat on class 0 gives 11.
 */
val Poikkeussue4vel.luokka: Int get() = (sävelnimi.puolisävelaskeleet + when (etumerkki) {
    Etumerkki.ylennys -> 1; Etumerkki.alennus -> -1; null -> 0}).mod(12)

val Poikkeussue4vel.nimi: String get() = sointunimi(sävelnimi, etumerkki, "")

/**
 * For muu the suffix follows the root in the stored name, minus any slash part when basso is set.
 */
val Sointu.nimenLiite: String get() = if (laatu != Sointulaatu.muu) laatu.liite else {
    val pohja = sointunimi(pohjasävel, pohjanEtumerkki, "")
    val liite = if (nimi.startsWith(pohja)) nimi.drop(pohja.length) else ""
    val kauttaviiva = liite.lastIndexOf('/')
    if (basso != null && kauttaviiva >= 0) liite.substring(0, kauttaviiva) else liite }

fun sointunimi(pohjasävel: Sue4velnimi, etumerkki: Etumerkki?, liite: String,
               basso: Poikkeussue4vel?): String =
    sointunimi(pohjasävel, etumerkki, liite) + (basso?.let { '/' + it.nimi } ?: "")

val Sointu.rakenne: Sointurakenne? get() = Sointurakenne.liitteelle(nimenLiite)

val Sointu.pohjanLuokka: Int get() = Poikkeussue4vel(pohjasävel, pohjanEtumerkki).luokka

fun Sointu.sävel(väli: Vue4li): Poikkeussue4vel {
    val kirjain = pohjasävel.ylös(väli.kirjaimia)
    // E.g. class 9 plus 7 semitones gives 4.
    val tavoite = (pohjanLuokka + väli.puolisävelet) % 12
    // Tavoiteluokan etäisyys kirjaimen perussävelestä välillä -6..5
    return when ((tavoite - kirjain.puolisävelaskeleet + 6).mod(12) - 6) {
        -1 -> Poikkeussue4vel(kirjain, Etumerkki.alennus)
        0 -> Poikkeussue4vel(kirjain, null)
        1 -> Poikkeussue4vel(kirjain, Etumerkki.ylennys)
        else -> luokanNimet[tavoite]
    }
}

val Sointu.merkittävätPoikkeussävelet: List<Poikkeussue4vel> get() {
    val kolmisointu = rakenne?.kolmisointu ?: listOf()
    // Computed accidentals first, then stored ones not already listed.
    val lasketut = kolmisointu.map(this::sävel).filter { it.etumerkki != null }
    return lasketut + poikkeussävelet.filter { !lasketut.contains(it) }
}

val Sointu.lisäsävelet: List<Poikkeussue4vel> get() = (rakenne?.lisät ?: listOf()).map(this::sävel)
