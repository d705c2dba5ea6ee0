/*
 * Converts between written pitches (note name, octave, accidental) and MIDI numbers, and uses that
 * to transpose notes, chords and whole pieces. Korkeus.midi adds up the octave base, the name's
 * semitone steps and the accidental. The reverse Korkeus(midi, asu) first tries a natural
 * spelling, then steps one semitone back and writes the accidental. The spelling direction comes
 * from the key: its own accidental if it has one, otherwise suositeltuSuunta on the tonic's pitch
 * class. Kappale.transponoitu checks the range first, then derives the new key and rewrites every
 * Sävel and chord through siirräSävellajiin.
 */
package com.jalvatro.figurenoter.ydin

data class Korkeus(
    val sävelnimi: Sävelnimi,
    val oktaavi: Oktaavi,
    /** Etumerkki; null jos sitä ei ole */
    val etumerkki: Etumerkki? = null
)

/**
 * Pitch classes of major tonics that take flat spelling; minor keys are mapped to their relative
 * major before the lookup.
 */
private val alennussävellajit = setOf(1, 3, 5, 8, 10)

val Oktaavi.pohjaMidi: Int
    get() = 36 + rawValue * 12

val Sävelnimi.puolisävelaskeleet: Int
    get() = when (this) {
        Sävelnimi.c -> 0
        Sävelnimi.d -> 2
        Sävelnimi.e -> 4
        Sävelnimi.f -> 5
        Sävelnimi.g -> 7
        Sävelnimi.a -> 9
        Sävelnimi.h -> 11
    }

/** Korkeuden MIDI-arvo: oktaavin pohja + sävelnimen askeleet + etumerkki. */
val Korkeus.midi: Int
    get() {
        val siirtymä = when (etumerkki) {
            Etumerkki.ylennys -> 1
            Etumerkki.alennus -> -1
            null -> 0
        }

        // Example: with rawValue 1 the base is 48, so d with ylennys gives 48 + 2 + 1 = 51.
        return oktaavi.pohjaMidi + sävelnimi.puolisävelaskeleet + siirtymä
    }

/** MIDI-arvosta muodostettu korkeus; luonnollinen sävel ilman etumerkkiä, muuten [kirjoitusasu]n mukaan. */
fun Korkeus(midi: Int, kirjoitusasu: Kirjoitusasu): Korkeus? =
    kirjoitaKorkeus(midi, etumerkki = null)
        ?: kirjoitaKorkeus(midi - kirjoitusasu.siirtymä, kirjoitusasu.etumerkki)

private fun kirjoitaKorkeus(midi: Int, etumerkki: Etumerkki?): Korkeus? {
    // The octave and note name are counted from Sävelala.pienin, so anything below the range has
    // no spelling.
    val suhteellinen = midi - Sävelala.pienin

    if (suhteellinen < 0) return null

    val oktaavi = Oktaavi.raaka(suhteellinen / 12)?: return null
    // Only the seven natural steps match; a black-key remainder returns null, and the caller then
    // retries one semitone away with an accidental.
    val nimi    = Sävelnimi.entries.find { it.puolisävelaskeleet == (suhteellinen % 12) }?: return null

    return Korkeus(nimi, oktaavi, etumerkki)
}

/**
 * Korkeus siirrettynä puolisävelaskeleita. [kirjoitusasu]
 * määrittää, kirjoitetaanko musta sävel ylennyksenä vai alennuksena.
 */
fun Korkeus.transponoitu(
    puolisävelaskelta: Int,
    kirjoitusasu: Kirjoitusasu
): Korkeus? =
    Korkeus(this.midi + puolisävelaskelta, kirjoitusasu)

/** Nuotin korkeus sen sävelnimestä, oktaavista ja etumerkistä. */
val Sävel.korkeus: Korkeus
    get() = Korkeus(sävelnimi = sävelnimi, oktaavi = oktaavi, etumerkki = etumerkki)

/** Säilyttää nuotin muut tiedot ja vaihtaa vain sen korkeuden. */
fun Sävel.korkeudella(korkeus: Korkeus): Sävel =
    copy(
        sävelnimi = korkeus.sävelnimi,
        oktaavi = korkeus.oktaavi,
        etumerkki = korkeus.etumerkki
    )

/** Nuotin MIDI-arvo sen korkeuden mukaan. */
val Sävel.midi: Int
    get() = korkeus.midi

/** Perussävelen mukaan suositeltu kirjoitusasu; mollissa suunta määräytyy rinnakkaisduurista. */
fun suositeltuSuunta(
    perussävelMidi: Int,
    laatu: Sävellaji.Laatu = Sävellaji.Laatu.duuri
): Kirjoitusasu {
    // The double modulo keeps the pitch class in 0..11 even for negative input; for example, -1
    // gives 11.
    val sävelluokka = (perussävelMidi % 12 + 12) % 12
    // In minor, adding 3 reaches the relative major; for example, class 9 minor becomes class 0.
    val duurinLuokka = if (laatu == Sävellaji.Laatu.molli) (sävelluokka + 3) % 12 else sävelluokka

    return if (duurinLuokka in alennussävellajit) {
        Kirjoitusasu.alennus
    } else {
        Kirjoitusasu.ylennys
    }
}

/** Perussävelen MIDI-arvo yksiviivaisessa oktaavissa. */
        val Sävellaji.perussävelenMidi: Int
    get() = Korkeus(
        sävelnimi = perussävel,
        oktaavi = Oktaavi.yksiviivainen,
        etumerkki = etumerkki
    ).midi

/** Sävellajin etumerkki määrää kirjoitusasun; ilman sitä käytetään suositeltua suuntaa. */
val Sävellaji.kirjoitusasu: Kirjoitusasu
    get() = etumerkki?.let {
        if (it == Etumerkki.alennus) Kirjoitusasu.alennus else Kirjoitusasu.ylennys
    } ?: suositeltuSuunta(
        perussävelMidi = perussävelenMidi,
        laatu = laatu
    )

/**
 * Mollissa perussävelen alapuolinen johtosävel (askel 11) kirjoitetaan aina ylennyksenä,
 * muuten käytetään sävellajin kirjoitusasua.
 */
fun Sävellaji.kirjoitusasu(midi: Int): Kirjoitusasu {
    // Step 11 is one semitone below the tonic, so that note is spelled sharp whatever the key's
    // own direction is.
    val askel = ((midi - perussävelenMidi) % 12 + 12) % 12

    return if (laatu == Sävellaji.Laatu.molli && askel == 11) {
        Kirjoitusasu.ylennys
    } else {
        kirjoitusasu
    }
}

/** Kappaleen kaikkien raitojen nuottien korkeudet MIDI-arvoina. */
val Kappale.midiNumerot: List<Int>
    get() = tahdit.flatMap { tahti ->
        (0 until raitoja).flatMap { raita -> tahti.tapahtumat(raita) }
            .filterIsInstance<Sävel>()
            .map { it.midi }
    }

val Kappale.onAlassa: Boolean
    get() = mahtuuTransponointi(0)

fun Kappale.mahtuuTransponointi(puolisävelaskelta: Int): Boolean =
    midiNumerot.all { midi ->
        val siirretty = midi + puolisävelaskelta
        // The range is inclusive at both ends; a piece with no notes passes for any shift, because
        // all on an empty list is true.
        siirretty in Sävelala.pienin..Sävelala.suurin
    }

/**
 * Siirtää kappaleen sävellajin, nuotit ja soinnut puolisävelaskeleita.
 * Mustien sävelten kirjoitusasu määräytyy uuden sävellajin mukaan.
 * Heittää [Transponointivirhe]n, jos nuotit eivät mahdu sävelalaan.
 */
fun Kappale.transponoitu(
    puolisävelaskelta: Int,
    sävellajiin: Sävellaji? = null
): Kappale {
    // A zero shift skips the range check and leaves the notes untouched; only the key is replaced
    // when one is given.
    if (puolisävelaskelta == 0) {
        return sävellajiin?.let { copy(sävellaji = it) } ?: this
    }

    if (!mahtuuTransponointi(puolisävelaskelta)) {
        throw Transponointivirhe(puolisävelaskelta)
    }

    val perussävel = Korkeus(
        sävelnimi = sävellaji.perussävel,
        oktaavi = Oktaavi.yksiviivainen,
        etumerkki = sävellaji.etumerkki
    )
    val laatu = sävellaji.laatu
    // The spelling for the new tonic is taken from the shifted tonic's pitch class, because the
    // new key's own accidental is not known yet.
    val perusasu = suositeltuSuunta(
        perussävelMidi  = perussävel.midi + puolisävelaskelta,
        laatu           = laatu
    )
    // An explicitly given key replaces the computed one, but the notes are still moved by
    // puolisävelaskelta.
    val uusiSävellaji = sävellajiin ?: siirräKorkeus(puolisävelaskelta, perussävel, perusasu).let { uusiPerussävel ->
        sävellaji.copy(
            perussävel = uusiPerussävel.sävelnimi,
            etumerkki = uusiPerussävel.etumerkki
        )
    }
    // Each track's events are replaced in turn on the same bar; events other than Sävel are kept
    // as they are.
    val uudetTahdit = tahdit.map { tahti ->
        val siirretyt = (0 until raitoja).fold(tahti) { rivi, raita ->
            rivi.asetaTapahtumat(
                raita = raita,
                uudet = rivi.tapahtumat(raita).map { tapahtuma ->
                    if (tapahtuma !is Sävel) {
                        tapahtuma
                    } else {
                        // The spelling comes from the new key for the target MIDI value, so in
                        // minor the leading tone is spelled sharp.
                        tapahtuma.korkeudella(
                            siirräSävellajiin(
                                uusiSävellaji,
                                puolisävelaskelta,
                                tapahtuma.korkeus
                            )
                        )
                    }
                }
            )
        }

        // Chords are read from the original bar and moved with the same spelling rule as the
        // notes.
        siirretyt.copy(
            soinnut = tahti.soinnut.map { valinta ->
                val sointuSiirretty = valinta.sointu.transponoitu { korkeus ->
                    siirräSävellajiin(uusiSävellaji, puolisävelaskelta, korkeus)
                }
                valinta.copy(sointu = sointuSiirretty)
            }
        )
    }

    return copy(
        sävellaji = uusiSävellaji,
        tahdit = uudetTahdit
    )
}

/** Siirtää soinnun pohjasävelen, poikkeussävelet ja basson [siirrä]-funktiolla ja muodostaa nimen uudelleen. */
fun Sointu.transponoitu(siirrä: (Korkeus) -> Korkeus): Sointu {
    // Chord tones are placed in the yksiviivainen octave only to compute the shift; only the name
    // and accidental are kept.
    val pohja = siirrä(
        Korkeus(
            sävelnimi = pohjasävel,
            oktaavi = Oktaavi.yksiviivainen,
            etumerkki = pohjanEtumerkki
        )
    )
    val siirretty = { s: Poikkeussävel ->
        val uusi = siirrä(
            Korkeus(
                sävelnimi = s.sävelnimi,
                oktaavi = Oktaavi.yksiviivainen,
                etumerkki = s.etumerkki
            )
        )
        Poikkeussävel(uusi.sävelnimi, uusi.etumerkki)
    }
    // The bass is moved with the same closure as the altered tones, so both follow the caller's
    // siirrä.
    val uusiBasso = basso?.let(siirretty)

    // The name is rebuilt from the moved root and bass, keeping nimenLiite unchanged.
    return copy(
        pohjasävel = pohja.sävelnimi,
        pohjanEtumerkki = pohja.etumerkki,
        nimi = sointunimi(
            pohjasävel = pohja.sävelnimi,
            etumerkki = pohja.etumerkki,
            liite = nimenLiite,
            basso = uusiBasso
        ),
        poikkeussävelet = poikkeussävelet.map(siirretty),
        basso = uusiBasso
    )
}

/** Jos siirretty korkeus jää sävelalan ulkopuolelle, siirretään oktaavin sisällä ylöspäin. */
private fun siirräKorkeus(puolisävelaskelta: Int, k: Korkeus, asu: Kirjoitusasu): Korkeus =
    k.transponoitu(puolisävelaskelta, asu)
        ?: k.transponoitu((puolisävelaskelta % 12 + 12) % 12, asu)!!

/** Siirtää korkeuden ja kirjoittaa sen uuden sävellajin mukaisessa asussa. */
private fun siirräSävellajiin(
    uusiSävellaji: Sävellaji,
    puolisävelaskelta: Int,
    k: Korkeus
): Korkeus = siirräKorkeus(puolisävelaskelta, k, uusiSävellaji.kirjoitusasu(k.midi + puolisävelaskelta))
