/*
 * Places chords within a measure by beat, by free horizontal position or by lyric syllable, and
 * keeps syllable-anchored chords attached to their syllables when the lyric text is edited.
 * Syllable character offsets from tavujenKohdat are scaled to beats by tavuankkurinIsku, and
 * siirräAnkkurit, sijoitus and seuraavaTavu all turn anchors into beats that way. Beats snap to a
 * 0.5 grid clamped to [0, duration − 0.5]. yksilöidytIskut keeps one chord per grid slot.
 * seuraavaSijoitus and jatkaSijoitusta step a placement cursor forward and move into the next
 * measure, or append one, at the end.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.abs
import kotlin.math.floor

/**
 * Rounds halves away from zero, symmetrically for negatives: 2.5 gives 3.0 and -2.5 gives -3.0.
 */
fun pyöristä(x: Double): Double = if (x >= 0) floor(x + 0.5) else -floor(-x + 0.5)

/** Tahdin tapahtumien alkukohdat tahdin sanatekstissä. */
fun Kappale.tavujenKohdat(tahti: Int): List<Int> {
    // Each syllable advances the offset by its text length plus one separator character. Events
    // without a syllable share the next syllable's offset: for "la", none, "li" the result is 0,
    // 3, 3.
    val kohdat = ArrayList<Int>()
    var alku = 0
    for (t in tahdit[tahti].tapahtumat) {
        kohdat += alku
        val tavu = t.tavu
        if (!tavu.isNullOrEmpty()) {
            alku += Tavu(tavu, t.tavuJatkuu).teksti.length + 1
        }
    }
    return kohdat
}

/** Tavuankkurin isku: kohta tekstissä suhteutettuna tahdin kestoon 0,5 iskun tarkkuudella. */
fun Kappale.tavuankkurinIsku(tahti: Int, ankkuri: Tavuankkuri): Double {
    val kesto = odotettuKesto(tahti)
    val alkukohdat = tavujenKohdat(tahti)
    // An anchor pointing past the measure's events maps to beat 0.
    if (ankkuri.tapahtuma !in alkukohdat.indices) return 0.0
    val hetki = (alkukohdat[ankkuri.tapahtuma] + maxOf(ankkuri.merkki, 0)).toDouble()
    // Text length is at least 1 so an empty lyric does not divide by zero.
    val tekstinPituus = maxOf(sanat(tahti).length, 1).toDouble()
    // Example: offset 3 in a 6-character text with duration 4 gives 3/6·4 = 2.0. The result is
    // then clamped to at most 3.5.
    val isku = pyöristä(hetki / tekstinPituus * kesto / 0.5) * 0.5
    return minOf(maxOf(isku, 0.0), maxOf(kesto - 0.5, 0.0))
}

/** Tekstin muuttuessa siirtää tavuihin ankkuroidut soinnut uusiin kohtiin (tai irrottaa ne). */
fun Kappale.siirräAnkkurit(
    tahtiin: Int,
    vanhaTeksti: String,
    vanhatKohdat: List<Int>,
    vanhatSoinnut: List<Tahdinsointu>,
): Kappale {
    // The unchanged prefix and suffix are found by comparing the old and new texts from both ends.
    // The suffix scan is limited so it never overlaps the prefix.
    val uusiTeksti = sanat(tahtiin)
    var etuPituus = 0
    while (etuPituus < minOf(vanhaTeksti.length, uusiTeksti.length) &&
        vanhaTeksti[etuPituus] == uusiTeksti[etuPituus]
    ) {
        etuPituus += 1
    }
    var takaPituus = 0
    while (takaPituus < minOf(vanhaTeksti.length, uusiTeksti.length) - etuPituus &&
        vanhaTeksti[vanhaTeksti.length - 1 - takaPituus] ==
        uusiTeksti[uusiTeksti.length - 1 - takaPituus]
    ) {
        takaPituus += 1
    }
    // Example: old "la li", new "la lii" gives prefix 5, suffix 0 and delta 1. Offset 3 stays at
    // 3, and offset 5 falls in the suffix and becomes 6.
    val delta = uusiTeksti.length - vanhaTeksti.length
    val kesto = odotettuKesto(tahtiin)
    val uudetAlkukohdat = tavujenKohdat(tahtiin)
    val tapahtumat = tahdit[tahtiin].tapahtumat
    val viimeinenLeveys = tapahtumat.lastOrNull()?.leveys ?: 0.0
    // Unanchored and detached chords may sit no later than the measure duration minus the last
    // event's width.
    val vapaaPituus = maxOf(0.0, tahdit[tahtiin].kesto - viimeinenLeveys)

    val kiinteät = ArrayList<Tahdinsointu>()
    val jaettavat = ArrayList<Tahdinsointu>()
    for (sointu in vanhatSoinnut) {
        val ankkuri = sointu.tavuankkuri
        // Chords without an anchor, or whose event no longer exists, keep their beat (only
        // clamped) and go into the fixed group.
        if (ankkuri == null || ankkuri.tapahtuma !in vanhatKohdat.indices) {
            kiinteät += sointu.copy(isku = minOf(sointu.isku, vapaaPituus))
            continue
        }
        val kohta = vanhatKohdat[ankkuri.tapahtuma] + maxOf(ankkuri.merkki, 0)
        val uusiKohta = when {
            kohta < etuPituus -> kohta
            // Offsets inside the edited middle get null here, so their chords lose the anchor.
            kohta >= vanhaTeksti.length - takaPituus -> kohta + delta
            else -> null
        }
        val uusiAnkkuri = uusiKohta?.let { ankkuriKohtaan(it, uudetAlkukohdat, tapahtumat) }
        if (uusiAnkkuri == null) {
            // A detached chord keeps its beat and gets a free-position share equal to beat ÷
            // duration, clamped to [0, 1]. The 1e-6 floor guards against a zero duration.
            val isku = minOf(sointu.isku, vapaaPituus)
            kiinteät += sointu.copy(
                isku = isku,
                tavuankkuri = null,
                osuus = minOf(maxOf(isku / maxOf(kesto, 1e-6), 0.0), 1.0),
            )
        } else {
            jaettavat += sointu.copy(
                isku = tavuankkurinIsku(tahtiin, uusiAnkkuri),
                tavuankkuri = uusiAnkkuri,
            )
        }
    }
    // Sorting by event, then character, sets the order in which yksilöidytIskut assigns free
    // slots, so anchored chords keep their text order.
    jaettavat.sortWith(compareBy({ it.tavuankkuri!!.tapahtuma }, { it.tavuankkuri!!.merkki }))
    val lopputulos = yksilöidytIskut(kiinteät, jaettavat, kesto)
    return tahtiMuutettu(tahtiin) { it.copy(soinnut = lopputulos) }
}

/** Pitää kussakin 0,5 iskun kohdassa enintään yhden soinnun: arvioidut soinnut sijoitetaan järjestyksessä lähimpään vapaaseen kohtaan. */
fun yksilöidytIskut(
    kiinteät: List<Tahdinsointu>,
    arvioidut: List<Tahdinsointu>,
    kesto: Double,
): List<Tahdinsointu> {
    fun sama(a: Double, b: Double): Boolean = abs(a - b) < 1e-6
    val tulos = ArrayList<Tahdinsointu>()
    // Among fixed chords with equal beats, the later one in the list replaces the earlier one.
    for (sointu in kiinteät) {
        tulos.removeAll { sama(it.isku, sointu.isku) }
        tulos += sointu
    }
    // The slot count covers 0 to duration − 0.5 in half-beat steps: duration 4 gives 8 slots, 0.0
    // to 3.5.
    val vapaitaAskeleita = (pyöristä(maxOf(kesto - 0.5, 0.0) / 0.5)).toInt() + 1
    val kaikki = (0 until vapaitaAskeleita).map { vapaaIsku ->
        val isku = vapaaIsku * 0.5
        isku
    }
    var edellinen = Double.NEGATIVE_INFINITY
    for (sointu in arvioidut) {
        // A chord prefers a free slot after the previous placed chord, which keeps order. If none
        // remains, any free slot is allowed.
        val vapaat = kaikki
            .filter { k -> tulos.none { sama(it.isku, k) } }
            .filter { it > edellinen + 1e-6 }
            .ifEmpty { kaikki.filter { k -> tulos.none { sama(it.isku, k) } } }
        // Nearest free slot wins, and on equal distance the earlier slot wins. A chord is dropped
        // when every slot is taken. Fixed chords at off-grid beats block no slot.
        val isku = vapaat.minByOrNull { k -> abs(k - sointu.isku) } ?: continue
        edellinen = isku
        tulos += sointu.copy(isku = isku)
    }
    return tulos.sortedBy { it.isku }
}

/** Tekstikohdan tavuankkuri; tavun jälkeinen kohta siirtyy seuraavan tavun alkuun. */
private fun ankkuriKohtaan(
    kohta: Int,
    alkukohdat: List<Int>,
    tapahtumat: List<Tapahtuma>,
): Tavuankkuri? {
    // Offsets here come from tavujenKohdat, indexed by event, so only events with a syllable can
    // receive an anchor.
    val tavuindeksit = tapahtumat.indices.filter { !tapahtumat[it].tavu.isNullOrEmpty() }
    if (tavuindeksit.isEmpty() || kohta < 0) return null
    val indeksi = tavuindeksit.lastOrNull { alkukohdat[it] <= kohta } ?: return null
    val tavu = tapahtumat[indeksi].tavu.orEmpty()
    val tavuPituus = Tavu(tavu, tapahtumat[indeksi].tavuJatkuu).teksti.length
    val loppu = alkukohdat[indeksi] + tavuPituus
    // An offset past the syllable's text (the separator) moves to character 0 of the next
    // syllable. With "la" at 0 and "li" at 3, offset 2 anchors to "li".
    return if (kohta < loppu) {
        Tavuankkuri(indeksi, kohta - alkukohdat[indeksi])
    } else {
        tavuindeksit.firstOrNull { it > indeksi }?.let { Tavuankkuri(it, 0) }
            ?: if (kohta > loppu) null else Tavuankkuri(indeksi, maxOf(tavuPituus - 1, 0))
    }
}

/** X-koordinaatista arvioitu soinnun isku 0,5 iskun tarkkuudella. */
fun Tahtiasettelu.arvioituIsku(x: Double, kesto: Double): Double {
    val isku = pyöristä(isku(x) / 0.5) * 0.5
    return minOf(maxOf(isku, 0.0), maxOf(kesto - 0.5, 0.0))
}

/** Määrittää sointusijoitettavan osuman tahdin sisällä. */
fun Kappale.sijoitus(
    tahti: Int,
    asettelu: Tahtiasettelu,
    x: Double,
    y: Double?,
    tapa: Sijoittelutapa,
    ruudukko: Iskuruudukko,
    laatikko: Double,
    mitoitus: Leveys = Leveys(),
): Sointusijoitus {
    val kesto = odotettuKesto(tahti)
    return when (tapa) {
        Sijoittelutapa.iskulle -> {
            val isku = asettelu.isku(x)
            val paikat = sointupaikat(tahti, ruudukko)
            // Snaps to the last chord position not later than the pointer's beat plus a quarter
            // grid step, so a pointer slightly before a position still selects it.
            val sijoituspaikka = paikat
                .lastOrNull { it <= isku + ruudukko.askel / 4 }
                ?: paikat.firstOrNull()
                ?: 0.0
            Sointusijoitus(sijoituspaikka)
        }
        Sijoittelutapa.vapaasti -> {
            val leveys = kotlin.math.max(asettelu.leveys, 1e-6)
            // The share is capped at 1 − box width ÷ measure width so the chord box stays inside
            // the measure.
            val suhde = minOf(maxOf(x / leveys, 0.0), kotlin.math.max(0.0, 1 - laatikko / leveys))
            Sointusijoitus(asettelu.arvioituIsku(x, kesto), osuus = suhde)
        }
        Sijoittelutapa.tavulle -> {
            val tavuJaot = Tekstirivitys.tavujenAlut(asettelu.tekstipalat, mitoitus)
            if (tavuJaot.isEmpty()) {
                var hetki = 0.0
                var paras = 0.0
                var virhe = Double.POSITIVE_INFINITY
                // Without any syllables, the event start nearest to x is chosen. The 1e-9 margin
                // makes ties keep the earlier event.
                for (tapahtuma in tahdit[tahti].tapahtumat) {
                    val d = abs(asettelu.x(hetki) - x)
                    if (d < virhe - 1e-9) {
                        virhe = d
                        paras = hetki
                    }
                    hetki += tapahtuma.leveys
                }
                Sointusijoitus(paras)
            } else {
                // A y outside the lyric band, or none, means row 0. Inside the band each row is 22
                // units tall.
                val rivi = if (y == null || y < asettelu.tavuraitaY || y >= asettelu.tavuraitaY +
                    asettelu.tavuraitaKorkeus
                ) {
                    0
                } else {
                    ((y - asettelu.tavuraitaY) / 22.0).toInt()
                }
                // Only the pointer's row is searched, or every syllable start when that row has
                // none. tavuJaot is non-empty here, so minBy has an element.
                val lähin = tavuJaot
                    .filter { it.rivi == rivi }
                    .ifEmpty { tavuJaot }
                    .minBy { abs(it.x - x) }
                Sointusijoitus(tavuankkurinIsku(tahti, lähin.ankkuri), lähin.ankkuri)
            }
        }
    }
}

/** Seuraava tavun alku nykyisen sointuankkurin jälkeen. */
fun Kappale.seuraavaTavu(
    tahti: Int,
    asettelu: Tahtiasettelu,
    jälkeen: Tavuankkuri,
    mitoitus: Leveys = Leveys(),
): Sointusijoitus? {
    val palat = asettelu.tekstipalat
    // Returns null when the current anchor has no position in this layout.
    val seuraava = Tekstirivitys.x(palat, jälkeen, mitoitus) ?: return null
    // Keeps only syllable starts strictly after the current one in reading order: later rows, or
    // the same row further right.
    val jaot = Tekstirivitys.tavujenAlut(palat, mitoitus)
        .filter { !(it.rivi <= seuraava.rivi && !(it.rivi == seuraava.rivi &&
            it.x > seuraava.x + 1e-9)) }
    val sijainti = jaot.minWithOrNull(compareBy({ it.rivi }, { it.x })) ?: return null
    return Sointusijoitus(tavuankkurinIsku(tahti, sijainti.ankkuri), sijainti.ankkuri)
}

/** Seuraava sijoitustila tahdin rajojen yli asti. */
fun Kappale.seuraavaSijoitus(
    tahti: Int,
    sijoitus: Sointusijoitus,
    tapa: Sijoittelutapa,
    ruudukko: Iskuruudukko,
    asettelu: Tahtiasettelu?,
    seuraavaAsettelu: Tahtiasettelu?,
    mitoitus: Leveys = Leveys(),
): Pair<Int, Sointusijoitus>? {
    if (tahti !in tahdit.indices) return null
    val viimeinen = tahti + 1 >= tahdit.size
    return when (tapa) {
        Sijoittelutapa.iskulle -> {
            val pisteet = sointupaikat(tahti, ruudukko)
            // The current index is the last position at or before the beat, or 0 when none is.
            val nykyinen = pisteet.indexOfLast { it <= sijoitus.isku + 1e-6 }.coerceAtLeast(0)
            if (nykyinen + 1 < pisteet.size) {
                tahti to Sointusijoitus(pisteet[nykyinen + 1])
            } else if (viimeinen) {
                tahti to sijoitus
            } else {
                (tahti + 1) to Sointusijoitus(0.0)
            }
        }
        // Free placement has no next step, so the caller gets null.
        Sijoittelutapa.vapaasti -> null
        Sijoittelutapa.tavulle -> {
            val nykyAnkkuri = sijoitus.tavuankkuri
            // With an anchor that the layout can locate, the cursor moves to the next syllable. If
            // there is none, the cursor moves on to the measure boundary below, not to the event
            // loop.
            if (nykyAnkkuri != null &&
                asettelu != null &&
                Tekstirivitys.x(asettelu.tekstipalat, nykyAnkkuri, mitoitus) != null
            ) {
                seuraavaTavu(tahti, asettelu, nykyAnkkuri, mitoitus)
                    ?.let { return tahti to it }
            } else {
                // Without a usable anchor, the cursor steps to the first event start strictly
                // after the current beat.
                var aloitus = 0.0
                for (tapahtuma in tahdit[tahti].tapahtumat) {
                    if (aloitus > sijoitus.isku + 1e-6) return tahti to Sointusijoitus(aloitus)
                    aloitus += tapahtuma.leveys
                }
            }
            // In the last measure the placement is returned unchanged, which jatkaSijoitusta
            // detects. Otherwise the next measure starts at its left edge on lyric row 0.
            if (viimeinen) {
                tahti to sijoitus
            } else if (seuraavaAsettelu == null) {
                (tahti + 1) to Sointusijoitus(0.0)
            } else {
                (tahti + 1) to this.sijoitus(
                    tahti + 1,
                    seuraavaAsettelu,
                    0.0,
                    seuraavaAsettelu.tavuraitaY,
                    Sijoittelutapa.tavulle,
                    ruudukko,
                    0.0,
                    mitoitus,
                )
            }
        }
    }
}

/** Kuten seuraavaSijoitus, mutta lisää kappaleeseen tahdin, kun viimeisessä tahdissa ei päästä eteenpäin. */
fun Kappale.jatkaSijoitusta(
    tahti: Int,
    sijoitus: Sointusijoitus,
    tapa: Sijoittelutapa,
    ruudukko: Iskuruudukko,
    asettelu: Tahtiasettelu?,
    seuraavaAsettelu: Tahtiasettelu?,
    mitoitus: Leveys = Leveys(),
): Pair<Kappale, Pair<Int, Sointusijoitus>?> {
    val seuraava = seuraavaSijoitus(
        tahti,
        sijoitus,
        tapa,
        ruudukko,
        asettelu,
        seuraavaAsettelu,
        mitoitus,
    )
    // An unchanged result in the last measure means no progress. A new measure is then appended
    // and the cursor moves to its beat 0. A null result for free placement passes through.
    return if (seuraava != null && tahti == tahdit.size - 1 &&
        seuraava.first == tahti &&
        seuraava.second == sijoitus
    ) {
        val (uusiKappale, uusiTahti) = lisääTahti()
        uusiKappale to (uusiTahti to Sointusijoitus(0.0))
    } else {
        this to seuraava
    }
}
