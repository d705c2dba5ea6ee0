/*
 * Parses a plain-text chord sheet into a `Kappale`: chords above lyrics, bar-line chord
 * progressions, or ChordPro. `jäsennä` splits the text into lines, reads ChordPro directives, and
 * splits the lines into blocks at blank lines. It may take the first block as title and author,
 * then passes each block to `lueKappale`. `lueKappale` classifies every line with `luokittele` and
 * appends bars through `lisääSanarivi`, `lisääSointurivi` or `Sointukulku`. Each handler marks the
 * last bar it leaves with `rivinvaihto`. The `Kappale` is never mutated, only replaced with
 * copies. Text that yields no recognised lines or no bars raises `Syötevirhe`.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sointukulku
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Tahtilaji
import com.jalvatro.figurenoter.ydin.asetaSanat
import com.jalvatro.figurenoter.ydin.iskuja
import com.jalvatro.figurenoter.ydin.onSointumerkki
import com.jalvatro.figurenoter.ydin.sijoitaSointu
import com.jalvatro.figurenoter.ydin.tyhjäTahti
import com.jalvatro.figurenoter.ydin.uusiSointulehti

/**
 * Splits on any whitespace and never yields empty words. For example, "  Am  G " gives [Am, G],
 * and an empty string gives an empty list.
 */
internal fun String.sanoiksi(): List<String> {
    val osat = mutableListOf<String>()
    val nykyinen = StringBuilder()
    for (c in this) if (c.isWhitespace()) {
        if (nykyinen.isNotEmpty()) { osat += nykyinen.toString(); nykyinen.clear() }
    } else nykyinen.append(c)
    if (nykyinen.isNotEmpty()) osat += nykyinen.toString()
    return osat
}

/**
 * Sointulapun tuonti: jäsentää tekstin, jossa soinnut ovat sanojen
 * yläpuolella, sointukulkuina tai ChordPro-muodossa, kappaleeksi.
 *
 * Soinnut tulevat lähteestä sellaisinaan. Tahtijako päätellään soinnuista,
 * koska teksti ei kerro rytmiä.
 */
object Sointulappu {

    /** Rivin laji sointulapun rivien luokittelussa. */
    internal enum class Rivilaji { ohita, soinnut, sointukulku, chordPro, sanat }

    /** Rivinvaihdot, joiden kohdalta teksti jaetaan riveiksi. */
    private val rivinvaihdot = Regex("\\r\\n|[\\n\\u000B\\u000C\\r\\u0085\\u2028\\u2029]")

    /**
     * Osiotunnisteet, jotka ohitetaan omana rivinään, esim. `Säkeistö 1`,
     * `Kerto`, `[Chorus]`, `Intro:`, `V2 x2`.
     */
    private val osiot = Regex(
        "(?iu)[\\[(]?\\s*(säkeistö|säkeist|kertosäe|kerto|kertosäkeistö|ks|intro|alku|outro|loppu|silta" +
            "|välisoitto|välike|verse|chorus|bridge|pre-?chorus|refrain|solo|coda|v|c)" +
            "\\s*\\d*\\s*[\\])]?\\s*:?\\s*(x\\s*\\d+)?"
    )

    /** Sointurivin koristemerkit, jotka poistetaan tokenien reunoilta. */
    private val koristemerkit = "()[],."

    /** Toisto- ja taukomerkit, jotka eivät ole sointuja sointurivillä. */
    private val toistomerkki = Regex("(?i)x\\d+|\\d+x|N\\.?C\\.?")

    /** ChordPro-direktiivi, esim. {title: Nimi} tai {t:Nimi} tai {comment: kommentti}. */
    private val direktiivi = Regex("\\{\\s*([A-Za-z_]+)\\s*:\\s*(.*?)\\s*\\}")

    /** ChordPro-sointumerkki, esim. [Am] tai [G/B]. */
    private val chordProSointu = Regex("\\[([^\\]]+)\\]")

    /**
     * Jäsentää sointulapun tekstin kappaleeksi.
     *
     * @param teksti lähteen teksti
     * @param oletusnimi käytetään, jos tekstistä ei löydy otsikkoa
     * @param tahtilaji kappaleen tahtilaji
     */
    fun jäsennä(
        teksti: String,
        oletusnimi: String = "",
        tahtilaji: Tahtilaji = Tahtilaji.neljäNeljäsosaa,
    ): Kappale {
        // Tabs count as four characters, so chord columns and lyric columns are measured the same
        // way.
        val normalisoitu = nfc(teksti).replace("\t", "    ")
        // Non-breaking spaces become ordinary spaces, so trimming, word splitting and column
        // matching treat them alike.
        val rivit = rivinvaihdot.split(normalisoitu).map { it.replace("\u00A0", " ") }

        // Starts with no bars; the line handlers append every bar.
        var kappale = uusiSointulehti("", tahtilaji)
            .copy(tahdit = emptyList())
        val huomautukset = mutableListOf<Epävarmuus>()

        // Direktiivit ensin: otsikko ja tekijä, vaikka ne olisivat keskellä tekstiä
        kappale = lueDirektiivit(rivit, kappale)

        // Blocks are lists of the original, untrimmed lines, so column positions are kept.
        val kappaleet = jaaKappaleisiin(rivit)
        val tunnistettuja = kappaleet.any { kpl ->
            kpl.any { luokittele(it) != Rivilaji.ohita }
        }
        // Fails when every line is skipped, for example text holding only section labels, comments
        // and directives.
        if (!tunnistettuja) {
            throw Syötevirhe(
                "Tekstistä ei löytynyt sanoja eikä sointuja.",
                "Liitä sointulappu, jossa soinnut ovat sanojen yläpuolella."
            )
        }

        // Otsikkokappale: nimi ja mahdollisesti tekijä
        var säkeistöt = kappaleet
        // A title block is looked for only when no title directive was found.
        if (kappale.nimi.isEmpty()) {
            val otsikko = otsikkokappale(kappaleet)
            if (otsikko != null) {
                kappale = kappale.copy(nimi = otsikko[0].trimVälilyönnit())
                if (otsikko.size > 1) {
                    kappale = kappale.copy(tekijä = otsikko[1].trimVälilyönnit())
                }
                // The title block is removed, so its lines do not become bars.
                säkeistöt = säkeistöt.drop(1)
            }
        }
        if (kappale.nimi.isEmpty()) {
            kappale = kappale.copy(nimi = oletusnimi)
        }

        // Soinnuttomat lohkot sointujen jälkeen ovat lisäsäkeistöjä: niiden
        // sanarivit tallennetaan erikseen ([Kappale.lisäsäkeistöt]) eikä tahdeiksi.
        var sointujaNähty = false
        // Chordless blocks before the first chord block are still read as bars. Only chordless
        // blocks after chords become extra verses.
        for (kpl in säkeistöt) {
            val onSointuja = kpl.any {
                val rivilaji = luokittele(it)
                rivilaji == Rivilaji.soinnut ||
                    rivilaji == Rivilaji.sointukulku ||
                    rivilaji == Rivilaji.chordPro
            }
            // For example, a block of plain lyrics after a verse with chords is stored as one
            // newline-joined text in `lisäsäkeistöt`.
            if (!onSointuja && sointujaNähty) {
                val sanat = kpl
                    .filter { luokittele(it) == Rivilaji.sanat }
                    .map { it.trimVälilyönnit() }
                if (sanat.isNotEmpty()) {
                    kappale = kappale.copy(
                        lisäsäkeistöt = kappale.lisäsäkeistöt + sanat.joinToString("\n")
                    )
                }
                continue
            }
            sointujaNähty = sointujaNähty || onSointuja
            kappale = lueKappale(kpl, kappale)
        }
        // Covers the case where lines were recognised but no bars were produced.
        if (kappale.tahdit.isEmpty()) {
            throw Syötevirhe(
                "Tekstistä ei löytynyt sanoja eikä sointuja.",
                "Liitä sointulappu, jossa soinnut ovat sanojen yläpuolella."
            )
        }

        // `huomautukset` receives no other entries, so the result's `epävarmuudet` holds only this
        // note.
        huomautukset.add(
            0,
            Epävarmuus(
                null,
                "Tahdit on päätelty soinnuista, koska teksti ei kerro " +
                    "rytmiä. Tarkista tahtijako ja tavuta pitkät sanat.",
                Epävarmuus.Lähde.validointi,
            )
        )
        return kappale.copy(epävarmuudet = huomautukset)
    }

    /** Luokittelee yksittäisen rivin sen sisällön perusteella. */
    internal fun luokittele(rivi: String): Rivilaji {
        // The checks run in order. A line whose tokens all pass `onSointumerkki` counts as chords
        // even if it also matches `osiot`, which includes the single letters v and c.
        val t = rivi.trimVälilyönnit()
        if (t.isEmpty()) return Rivilaji.ohita
        // ChordPro-direktiivi tai kommentti
        if (t.startsWith("{") && t.endsWith("}")) return Rivilaji.ohita
        // Lines starting with # are treated as comments.
        if (t.startsWith("#")) return Rivilaji.ohita
        val merkit = sointurivinMerkit(t)
        // If no token is left, for example a line of only bars and N.C., the line falls through to
        // the later checks.
        if (merkit.isNotEmpty() && merkit.all { Sointu.onSointumerkki(it) }) {
            // Pystyviivoin tahteihin jaettu rivi on sointukulku
            return if (t.contains("|")) Rivilaji.sointukulku else Rivilaji.soinnut
        }
        // The label must make up the whole trimmed line. A longer line containing such a word
        // stays lyrics.
        if (osiot.matches(t)) return Rivilaji.ohita
        // Bracketed chords inside text make a ChordPro line. Brackets holding non-chords do not.
        if (chordProSoinnut(t).isNotEmpty()) return Rivilaji.chordPro
        return Rivilaji.sanat
    }

    /**
     * Pilkkoo rivin tokeneiksi, poistaa niiden reunoilta koristemerkit ja
     * jättää pois tyhjät, viivat, toistomerkit ja N.C.-merkinnät.
     */
    private fun sointurivinMerkit(rivi: String): List<String> =
        rivi.replace("|", " ").sanoiksi()
            .map { it.trim { c -> c in koristemerkit } }
            .filter { it.isNotEmpty() && it != "-" && it != "%" && it != "/" &&
                !toistomerkki.matches(it) }

    /** Lukee otsikon ja tekijätiedon ChordPro-direktiiveistä. */
    private fun lueDirektiivit(rivit: List<String>, alku: Kappale): Kappale {
        var kappale = alku
        for (rivi in rivit) {
            // A directive must fill the whole trimmed line. Keys other than those below are
            // ignored.
            val m = direktiivi.matchEntire(rivi.trimVälilyönnit()) ?: continue
            val arvo = m.groupValues[2]
            // A later title replaces an earlier one, but the author is set only while `tekijä` is
            // still null.
            when (m.groupValues[1].lowercase()) {
                "t", "title" -> kappale = kappale.copy(nimi = arvo)
                "artist", "lyricist", "composer", "st", "subtitle" ->
                    // vain ensimmäinen voittaa
                    if (kappale.tekijä == null) kappale = kappale.copy(tekijä = arvo)
            }
        }
        return kappale
    }

    /**
     * Palauttaa otsikkokappaleen rivit (nimi ja mahdollinen tekijä) tai null.
     * Otsikkokappaleeksi kelpaa ensimmäinen kappale, jossa on 1–2 lyhyttä
     * sanariviä, kun myöhemmissä kappaleissa on sointuja.
     */
    private fun otsikkokappale(kappaleet: List<List<String>>): List<String>? {
        val eka = kappaleet.firstOrNull() ?: return null
        // With a single block, that block is the song itself, never a title.
        if (kappaleet.size <= 1) return null // se on ainoa säkeistö
        val rivit = eka.filter { luokittele(it) != Rivilaji.ohita }
        // Only one or two non-skipped lines qualify, read as name and then author.
        if (rivit.size !in 1..2) return null
        // Every line must be lyrics of at most 60 characters.
        if (!rivit.all { luokittele(it) == Rivilaji.sanat && it.length <= 60 }) return null
        val myöhemminSointuja = kappaleet.drop(1).any { kpl ->
            kpl.any {
                luokittele(it) in setOf(
                    Rivilaji.soinnut, Rivilaji.sointukulku, Rivilaji.chordPro
                )
            }
        }
        // The block counts as a title only if a later block holds chords, ChordPro or a
        // progression.
        return if (myöhemminSointuja) rivit else null
    }

    /** Jakaa rivit säkeistöiksi tyhjien rivien kohdalta. */
    private fun jaaKappaleisiin(rivit: List<String>): List<List<String>> {
        // Starting with one open block means consecutive blank lines create no empty blocks. The
        // filter removes a trailing empty block.
        val tulos = mutableListOf(mutableListOf<String>())
        for (rivi in rivit) {
            if (rivi.trimVälilyönnit().isEmpty()) {
                if (tulos.last().isNotEmpty()) tulos.add(mutableListOf())
            } else {
                tulos.last().add(rivi)
            }
        }
        return tulos.filter { it.isNotEmpty() }
    }

    private fun lueKappale(rivit: List<String>, alku: Kappale): Kappale {
        var kappale = alku
        var i = 0
        while (i < rivit.size) {
            val rivi = rivit[i]
            when (luokittele(rivi)) {
                Rivilaji.ohita -> i++

                Rivilaji.soinnut -> {
                    // Sanoitettu soinnutus: sointurivi ja sanarivi pareittain
                    if (i + 1 < rivit.size && luokittele(rivit[i + 1]) == Rivilaji.sanat) {
                        // The chord line's columns are matched against the lyric line below it,
                        // and both lines are consumed.
                        kappale = lisääSanarivi(rivit[i + 1], sarakkeet(rivi), kappale)
                        i += 2
                    } else {
                        // A chord line with no lyric line below gives one bar per chord.
                        kappale = lisääSointurivi(sointurivinMerkit(rivi), kappale)
                        i++
                    }
                }

                Rivilaji.sointukulku -> {
                    // Kulku tahti kerrallaan, soinnut omille iskuilleen
                    val alkuMäärä = kappale.tahdit.size
                    // Each element of the parse is one bar, holding its chords with their beats.
                    for (soinnut in Sointukulku.jäsennä(rivi, kappale.tahtilaji)) {
                        // An empty bar is appended first, so `tahdit.size - 1` indexes the bar
                        // being filled.
                        kappale = kappale.copy(tahdit = kappale.tahdit + kappale.tyhjäTahti())
                        for (s in soinnut) {
                            kappale = kappale.sijoitaSointu(s.sointu, kappale.tahdit.size - 1, s.isku)
                        }
                    }
                    // Jokainen kulku päättää rivin
                    if (kappale.tahdit.size > alkuMäärä) kappale = viimeinenRivinvaihtoon(kappale)
                    // A progression line with no bars leaves the previous line's break unchanged.
                    i++
                }

                Rivilaji.chordPro -> {
                    // The text without brackets is handled like a lyric line with chords at the
                    // given columns.
                    val (sanat, soinnut) = puraChordPro(rivi)
                    kappale = lisääSanarivi(sanat, soinnut, kappale)
                    i++
                }

                Rivilaji.sanat -> {
                    // A lyric line with no chords is still split into bars.
                    kappale = lisääSanarivi(rivi, emptyList(), kappale)
                    i++
                }
            }
        }
        return kappale
    }

    /**
     * Poimii sointurivistä kunkin soinnun alkusarakkeen ja soinnun.
     * Sointu tunnistetaan välilyönnin tai pystyviivan rajaamasta sanasta
     * koristemerkkien poistamisen jälkeen.
     */
    private fun sarakkeet(rivi: String): List<Pair<Int, Sointu>> {
        // Returns each chord with the column where its raw token starts, decorations included. For
        // example, "  (Am)   G" gives (2, Am) and (9, G).
        val tulos = mutableListOf<Pair<Int, Sointu>>()
        var sarake = 0
        var sana = StringBuilder()
        var sanaAlku = 0
        // The extra trailing space closes the last token inside the loop.
        for (merkki in rivi + " ") {      // sentinelli sulkee viimeisen sanan
            if (merkki.isWhitespace() || merkki == '|') {
                val siivottu = sana.toString().trim { it in koristemerkit }
                if (Sointu.onSointumerkki(siivottu)) {
                    // Tokens that `Sointu` rejects are dropped.
                    Sointu(siivottu)?.let { tulos.add(sanaAlku to it) }
                }
                sana.clear()
            } else {
                if (sana.isEmpty()) sanaAlku = sarake
                sana.append(merkki)
            }
            sarake++
        }
        return tulos
    }

    private fun chordProSoinnut(rivi: String): List<String> =
        chordProSointu.findAll(rivi).map { it.groupValues[1] }
            .filter { Sointu.onSointumerkki(it) }.toList()

    /** Irrottaa ChordPro-rivistä sanarivin ja soinnut sarakkeineen. */
    private fun puraChordPro(rivi: String): Pair<String, List<Pair<Int, Sointu>>> {
        // Builds the lyric text without brackets and records each chord at the length of the text
        // so far. For example, "[Am]Hello [G]world" gives "Hello world" with Am at 0 and G at 6.
        val sanat = StringBuilder()
        val soinnut = mutableListOf<Pair<Int, Sointu>>()
        var kohta = 0
        for (m in chordProSointu.findAll(rivi)) {
            sanat.append(rivi.substring(kohta, m.range.first))
            val sointu = m.groupValues[1]
            // Brackets holding non-chords are also removed from the text.
            if (Sointu.onSointumerkki(sointu)) {
                Sointu(sointu)?.let { soinnut.add(sanat.length to it) }
            }
            kohta = m.range.last + 1
        }
        sanat.append(rivi.substring(kohta))
        return sanat.toString() to soinnut
    }

    /**
     * Kohdistaa sointusarakkeen sanan alkuun, jos sarake osuu sanan keskelle
     * enintään kaksi merkkiä sanan alusta. Muuten sarake pysyy ennallaan.
     */
    internal fun kohdista(sarake: Int, merkit: String): Int {
        // Columns at the line's start, past its end, or at a word boundary are returned unchanged.
        if (sarake <= 0 || sarake >= merkit.length) return sarake
        if (merkit[sarake].isWhitespace() || merkit[sarake - 1].isWhitespace())
            return sarake
        var alku = sarake
        // Walks back to the start of the word. For "Hello world", column 8 moves to 6 (two
        // characters in), while column 4 in "Hello" stays put.
        while (alku > 0 && !merkit[alku - 1].isWhitespace()) alku--
        return if (sarake - alku <= 2) alku else sarake
    }

    /** Sanaton sointurivi: yksi tahti kullekin soinnulle. */
    private fun lisääSointurivi(merkit: List<String>, alku: Kappale): Kappale {
        // Tokens that `Sointu` rejects add no bar. Each accepted chord gets its own bar at beat 0.
        var kappale = alku
        for (merkki in merkit) {
            val sointu = Sointu(merkki) ?: continue
            kappale = kappale.copy(tahdit = kappale.tahdit + kappale.tyhjäTahti())
            kappale = kappale.sijoitaSointu(sointu, kappale.tahdit.size - 1, 0.0)
        }
        // Marks the last bar whenever tokens were given, even if none became a bar.
        if (merkit.isNotEmpty()) kappale = viimeinenRivinvaihtoon(kappale)
        return kappale
    }

    /**
     * Splits the lyric line at the aligned chord columns into pieces, one per chord. Each piece's
     * words fill bars of `iskuja` words, and the piece's chord goes on its first bar.
     */
    private fun lisääSanarivi(rivi: String, soinnut: List<Pair<Int, Sointu>>, alku: Kappale): Kappale {
        var kappale = alku
        val merkit = rivi
        val iskuja = kappale.tahtilaji.iskuja
        // Sointujen sarakkeet sanarivillä, kohdistettuina sanan alkuun
        val rajat = soinnut.map { kohdista(it.first.coerceAtMost(merkit.length), merkit) }
        // Pätkä = sanaa rajaavien sointujen väli; sana roikkuu sen vetäneen
        // soinnun (edellisen) tahtiin
        val pätkät = mutableListOf<Pair<String, Sointu?>>()
        // Text before the first chord becomes a chordless piece. A line without chords is a single
        // piece.
        val ensimmäinen = rajat.getOrNull(0) ?: merkit.length
        if (ensimmäinen > 0) pätkät.add(merkit.substring(0, ensimmäinen) to null)
        soinnut.forEachIndexed { i, (_, sointu) ->
            val loppu = rajat.getOrNull(i + 1) ?: merkit.length
            // `coerceAtLeast` turns a later column that aligned before an earlier one into an
            // empty piece rather than a failing substring.
            pätkät.add(merkit.substring(rajat[i], loppu.coerceAtLeast(rajat[i])) to sointu)
        }
        pätkät.forEachIndexed { i, (pätkä, sointu) ->
            // Sanan keskelle osuva sointu on tavuraja: pätkän perään tavuviiva
            val viimeinen = pätkä.lastOrNull()
            val seuraava = pätkät.getOrNull(i + 1)?.first?.firstOrNull()
            // Chords at 0 and 3 in "Hello" give the pieces "Hel" and "lo". Because the cut is
            // mid-word, the first becomes "Hel-".
            val suljettu = if (i + 1 < pätkät.size && viimeinen != null &&
                !viimeinen.isWhitespace() && seuraava != null && !seuraava.isWhitespace()
            ) pätkä + "-" else pätkä
            val sanat = suljettu.sanoiksi()
            // A whitespace-only piece without a chord adds nothing.
            if (sanat.isEmpty() && sointu == null) return@forEachIndexed
            // With `iskuja` 4, six words give bars of four and two words. A chord with no words
            // still gets one empty bar.
            val palat = if (sanat.isEmpty()) listOf(emptyList<String>()) else sanat.chunked(iskuja)
            palat.forEachIndexed { p, pala ->
                kappale = kappale.copy(tahdit = kappale.tahdit + kappale.tyhjäTahti())
                val indeksi = kappale.tahdit.size - 1
                if (pala.isNotEmpty()) kappale = kappale.asetaSanat(pala.joinToString(" "), indeksi)
                if (p == 0 && sointu != null) kappale = kappale.sijoitaSointu(sointu, indeksi, 0.0)
            }
        }
        // Marks the last bar, which may come from an earlier line if this one added none.
        if (kappale.tahdit.isNotEmpty()) kappale = viimeinenRivinvaihtoon(kappale)
        return kappale
    }

    /**
     * Requires at least one bar; with an empty list, `lastIndex` is -1 and the assignment fails.
     */
    private fun viimeinenRivinvaihtoon(alku: Kappale): Kappale {
        val i = alku.tahdit.lastIndex
        val tahdit = alku.tahdit.toMutableList()
        tahdit[i] = tahdit[i].copy(rivinvaihto = true)
        return alku.copy(tahdit = tahdit)
    }
}
