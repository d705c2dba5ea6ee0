/*
 * Maps chord suffixes to interval structures and spells the resulting chord tones. Sointurakenne
 * holds a triad and any added intervals, and its companion table resolves a suffix to one of them.
 * The Sointu extensions form a chain: nimenLiite recovers the suffix, rakenne looks it up, and
 * sävel turns each interval into a letter with an accidental, using the root's pitch class from
 * luokka. An unknown suffix yields a null structure, and both tone lists are then built from empty
 * interval lists.
 */
package com.jalvatro.figurenoter.ydin

/**
 * Soinnun intervallit pohjasävelestä: `kolmisointu` ja sen päälle tulevat `lisät`.
 */
data class Sointurakenne(val kolmisointu: List<Väli>, val lisät: List<Väli>) {
    /**
     * Lookup tries the exact suffix first, so "M7" matches the major-seventh entry before
     * lowercasing could turn it into "m7"; "MAJ7" only matches after lowercasing.
     */
    companion object {
        private val duuri = listOf(Väli.suuriTerssi, Väli.kvintti)
        private val molli = listOf(Väli.pieniTerssi, Väli.kvintti)
        private val vähennetty = listOf(Väli.pieniTerssi, Väli.vähennettyKvintti)

        /**
         * Kansainvälinen sointuliite -> soinnun rakenne.
         */
        private val liitteet: Map<String, Sointurakenne> = mapOf(
            "" to Sointurakenne(duuri, emptyList()),
            "maj" to Sointurakenne(duuri, emptyList()),
            "m" to Sointurakenne(molli, emptyList()),
            "mi" to Sointurakenne(molli, emptyList()),
            "min" to Sointurakenne(molli, emptyList()),
            "7" to Sointurakenne(duuri, listOf(Väli.pieniSeptimi)),
            "m7" to Sointurakenne(molli, listOf(Väli.pieniSeptimi)),
            "mi7" to Sointurakenne(molli, listOf(Väli.pieniSeptimi)),
            "min7" to Sointurakenne(molli, listOf(Väli.pieniSeptimi)),
            "maj7" to Sointurakenne(duuri, listOf(Väli.suuriSeptimi)),
            "M7" to Sointurakenne(duuri, listOf(Väli.suuriSeptimi)),
            "6" to Sointurakenne(duuri, listOf(Väli.seksti)),
            "m6" to Sointurakenne(molli, listOf(Väli.seksti)),
            "9" to Sointurakenne(duuri, listOf(Väli.pieniSeptimi, Väli.noona)),
            "add9" to Sointurakenne(duuri, listOf(Väli.noona)),
            "sus4" to Sointurakenne(listOf(Väli.kvartti, Väli.kvintti), emptyList()),
            "sus" to Sointurakenne(listOf(Väli.kvartti, Väli.kvintti), emptyList()),
            "sus2" to Sointurakenne(listOf(Väli.sekunti, Väli.kvintti), emptyList()),
            "dim" to Sointurakenne(vähennetty, emptyList()),
            "°" to Sointurakenne(vähennetty, emptyList()),
            "dim7" to Sointurakenne(vähennetty, listOf(Väli.vähennettySeptimi)),
            "°7" to Sointurakenne(vähennetty, listOf(Väli.vähennettySeptimi)),
            "m7b5" to Sointurakenne(vähennetty, listOf(Väli.pieniSeptimi)),
            "ø" to Sointurakenne(vähennetty, listOf(Väli.pieniSeptimi)),
            "aug" to Sointurakenne(listOf(Väli.suuriTerssi, Väli.ylinouseva), emptyList()),
            "+" to Sointurakenne(listOf(Väli.suuriTerssi, Väli.ylinouseva), emptyList()),
            "5" to Sointurakenne(listOf(Väli.kvintti), emptyList()),
        )

        /**
         * Palauttaa liitteen rakenteen, null, jos se on tuntematon. Kokeilee ensin liitettä sellaisenaan,
         * sitten pienillä kirjaimilla.
         */
        fun liitteelle(liite: String): Sointurakenne? =
            liitteet[liite] ?: liitteet[liite.lowercase()]
    }
}

/**
 * Default spelling for each pitch class 0..11, sharps except index 10; sävel uses it when the
 * letter is too far from the target class.
 */
private val luokanNimet = listOf(
    Poikkeussävel(Sävelnimi.c, null), Poikkeussävel(Sävelnimi.c, Etumerkki.ylennys),
    Poikkeussävel(Sävelnimi.d, null), Poikkeussävel(Sävelnimi.d, Etumerkki.ylennys),
    Poikkeussävel(Sävelnimi.e, null), Poikkeussävel(Sävelnimi.f, null),
    Poikkeussävel(Sävelnimi.f, Etumerkki.ylennys), Poikkeussävel(Sävelnimi.g, null),
    Poikkeussävel(Sävelnimi.g, Etumerkki.ylennys), Poikkeussävel(Sävelnimi.a, null),
    Poikkeussävel(Sävelnimi.h, Etumerkki.alennus), Poikkeussävel(Sävelnimi.h, null))

/**
 * Moves forward through the entries, wrapping past the last one back to the first.
 */
fun Sävelnimi.ylös(kirjaimia: Int): Sävelnimi =
    Sävelnimi.entries[(Sävelnimi.entries.indexOf(this) + kirjaimia) % Sävelnimi.entries.size]

/**
 * mod rather than % keeps the result in 0..11, so a base of 0 with a flat gives 11 instead of -1.
 */
val Poikkeussävel.luokka: Int get() = (sävelnimi.puolisävelaskeleet + when (etumerkki) {
    Etumerkki.ylennys -> 1; Etumerkki.alennus -> -1; null -> 0}).mod(12)

val Poikkeussävel.nimi: String get() = sointunimi(sävelnimi, etumerkki, "")

/**
 * For muu, the suffix is cut from the stored name: "Csus4/G" minus root "C" leaves "sus4/G", and
 * the bass part is then removed, leaving "sus4". A name not starting with the root name gives "".
 */
val Sointu.nimenLiite: String get() = if (laatu != Sointulaatu.muu) laatu.liite else {
    val pohja = sointunimi(pohjasävel, pohjanEtumerkki, "")
    val liite = if (nimi.startsWith(pohja)) nimi.drop(pohja.length) else ""
    val kauttaviiva = liite.lastIndexOf('/')
    if (basso != null && kauttaviiva >= 0) liite.substring(0, kauttaviiva) else liite }

fun sointunimi(pohjasävel: Sävelnimi, etumerkki: Etumerkki?, liite: String,
               basso: Poikkeussävel?): String =
    sointunimi(pohjasävel, etumerkki, liite) + (basso?.let { '/' + it.nimi } ?: "")

/**
 * Null when the suffix is in neither form of the table, e.g. "13".
 */
val Sointu.rakenne: Sointurakenne? get() = Sointurakenne.liitteelle(nimenLiite)

val Sointu.pohjanLuokka: Int get() = Poikkeussävel(pohjasävel, pohjanEtumerkki).luokka

/**
 * The letter comes from the interval's letter steps and the pitch class from its semitones. Their
 * offset, folded into -6..5, picks the accidental: target 1 on a letter based at 0 gives 1
 * (sharp), and target 11 gives (11+6).mod(12)-6 = -1 (flat). Any other offset falls back to
 * luokanNimet.
 */
fun Sointu.sävel(väli: Väli): Poikkeussävel {
    val kirjain = pohjasävel.ylös(väli.kirjaimia)
    val tavoite = (pohjanLuokka + väli.puolisävelet) % 12
    // Tavoiteluokan etäisyys kirjaimen perussävelestä välillä -6..5
    return when ((tavoite - kirjain.puolisävelaskeleet + 6).mod(12) - 6) {
        -1 -> Poikkeussävel(kirjain, Etumerkki.alennus)
        0 -> Poikkeussävel(kirjain, null)
        1 -> Poikkeussävel(kirjain, Etumerkki.ylennys)
        else -> luokanNimet[tavoite]
    }
}

/**
 * Triad tones that carry an accidental come first, followed by the chord's own poikkeussävelet
 * that are not already in that list.
 */
val Sointu.merkittävätPoikkeussävelet: List<Poikkeussävel> get() {
    val kolmisointu = rakenne?.kolmisointu ?: listOf()
    val lasketut = kolmisointu.map(this::sävel).filter { it.etumerkki != null }
    return lasketut + poikkeussävelet.filter { !lasketut.contains(it) }
}

/**
 * Added tones are spelled the same way, giving an empty list when the structure is unknown.
 */
val Sointu.lisäsävelet: List<Poikkeussävel> get() = (rakenne?.lisät ?: listOf()).map(this::sävel)
