/*
 * Greedy word wrapping measured by a Leveys, plus placement of event syllables on those lines.
 * asettele flattens each event's displayed syllable into characters tagged with (event index,
 * character index), wraps them with rivitäMerkit, then cuts each line into per-event Tekstipala
 * runs carrying row, x offset and width. x and tavujenAlut read positions back from those pieces:
 * tavujenAlut rebuilds each event's text, splits its words with Suomentavutus.tavutaSana and asks
 * x for every syllable start. Nothing is kept between calls; every width comes from
 * mitoitus.tekstinLeveys on a joined string.
 */
package com.jalvatro.figurenoter.ydin

import kotlin.math.max

/**
 * Tekstin asettelu: sanojen rivittäminen ja tavujen kohtien laskenta.
 * Kaikki leveydet tulevat [Leveys]-mitalta.
 */
object Tekstirivitys {

    /** Teksti merkeittäin, jokaisen alkuperä (tapahtuma, merkkinumero). */
    private data class Merkki(
        val merkki: Char,
        val alkuperä: Pair<Int, Int>?,
    )

    /**
     * Measures the joined string as a whole rather than summing the widths of single characters.
     */
    private fun leveys(rivi: List<Merkki>, mitoitus: Leveys): Double =
        mitoitus.tekstinLeveys(rivi.map { it.merkki }.joinToString(""))

    /**
     * Rivittää merkkivirran annettuun leveyteen: täyttää rivin, ja kun sana
     * ei enää mahdu, aloittaa uuden. Ylipitkät sanat katkaistaan, jos
     * [katkaiseSanat] on tosi.
     */
    private fun rivitäMerkit(
        merkit: List<Merkki>, leveys: Double, mitoitus: Leveys, katkaiseSanat: Boolean = true,
    ): List<List<Merkki>> {
        val rivit = mutableListOf<List<Merkki>>()
        var rivi = mutableListOf<Merkki>()
        // Ryhmitellään sanoihin; kunkin sanan edessä oleva väli kulkee sen mukana.
        val sanat = mutableListOf<Pair<Merkki, MutableList<Merkki>>>()
        var sanaNyt = mutableListOf<Merkki>()
        // välinä is the space in front of the word being built, and seuraavaVäli is the last space
        // seen. Runs of spaces collapse to their last space, and leading and trailing spaces are
        // dropped; the first word's placeholder space is never used because the line is still
        // empty then.
        var välinä = Merkki(' ', null)
        var seuraavaVäli = välinä
        for (m in merkit) {
            if (m.merkki == ' ') {
                if (sanaNyt.isNotEmpty()) sanat += välinä to sanaNyt
                sanaNyt = mutableListOf()
                seuraavaVäli = m
            } else {
                if (sanaNyt.isEmpty()) välinä = seuraavaVäli
                sanaNyt += m
            }
        }
        if (sanaNyt.isNotEmpty()) sanat += välinä to sanaNyt
        for ((väli, sana) in sanat) {
            if (rivi.isNotEmpty()) {
                // The separator is only measured and kept when the word joins a non-empty line, so
                // a wrapped line never starts with a space.
                if (leveys(rivi + väli + sana, mitoitus) <= leveys) {
                    rivi = (rivi + väli + sana).toMutableList()
                    continue
                }
                rivit += rivi
                rivi = mutableListOf()
            }
            // Without breaking, an overlong word sits alone on a line wider than leveys.
            if (!katkaiseSanat) {
                rivi = sana.toMutableList()
                continue
            }
            // Sana ei mahdu riville sellaisenaan: katkaistaan se
            // mahdollisimman pitkiin paloihin, vähintään merkki riviä kohden.
            var jäljellä: List<Merkki> = sana
            while (jäljellä.isNotEmpty()) {
                if (leveys(jäljellä, mitoitus) <= leveys) {
                    rivi = jäljellä.toMutableList()
                    break
                }
                // Starting at one character keeps the loop moving even when a single character is
                // wider than leveys.
                var pituus = 1
                while (
                    pituus < jäljellä.size &&
                    leveys(jäljellä.take(pituus + 1), mitoitus) <= leveys
                ) pituus++
                rivit += jäljellä.take(pituus)
                // The tail that fits stays open as rivi, so the next word may join it; with width
                // 1 per character and leveys 10, "cdefghijklmn" gives "cdefghijkl" and an open
                // "mn".
                jäljellä = jäljellä.drop(pituus)
            }
        }
        // Empty input yields no lines at all.
        if (rivi.isNotEmpty()) rivit += rivi
        return rivit
    }

    /** Rivittää tekstin annettuun leveyteen sanoittain; ylipitkät sanat katkaistaan, jos [katkaiseSanat]. */
    fun rivitä(teksti: String, leveys: Double, mitoitus: Leveys, katkaiseSanat: Boolean = true): List<String> =
        rivitäMerkit(teksti.map { Merkki(it, null) }, leveys, mitoitus, katkaiseSanat)
            .map { rivi -> rivi.map { it.merkki }.joinToString("") }

    /** Tapahtuman näytettävä tavu; jatkuvaan tavuun lisätään yhdysmerkki. */
    private fun näytettäväTeksti(t: Tapahtuma): String? {
        val tavu = t.tavu
        if (tavu.isNullOrEmpty()) return null
        return if (t.tavuJatkuu) "$tavu-" else tavu
    }

    /**
     * Asettelee tapahtumien tavut riveihin ja jakaa rivit tapahtumakohtaisiin
     * tekstipaloihin; ylipitkät sanat katkaistaan.
     */
    fun asettele(tapahtumat: List<Tapahtuma>, leveys: Double, mitoitus: Leveys): List<Tekstipala> {
        val merkit = mutableListOf<Merkki>()
        // Starting true means no space before the first syllable. Events without a syllable are
        // skipped without resetting the flag, so "lau-" then "lu" stays "lau-lu".
        var edellinenJatkuu = true
        for ((tIndeksi, t) in tapahtumat.withIndex()) {
            val teksti = näytettäväTeksti(t) ?: continue
            if (!edellinenJatkuu) merkit += Merkki(' ', null)
            // Character indices count the displayed text, including a continuation hyphen.
            for ((mIndeksi, merkki) in teksti.withIndex()) merkit += Merkki(merkki, tIndeksi to mIndeksi)
            edellinenJatkuu = t.tavuJatkuu
        }
        val palat = mutableListOf<Tekstipala>()
        for ((rivinIndeksi, rivi) in rivitäMerkit(merkit, leveys, mitoitus).withIndex()) {
            var i = 0
            while (i < rivi.size) {
                val alku = rivi[i].alkuperä
                // Spaces belong to no piece but still add to the x of what follows.
                if (alku == null) {
                    i++
                    continue
                }
                var j = i + 1
                // One event's characters are contiguous in the stream, so an event gives one piece
                // per line, more only when its word was broken across lines.
                while (j < rivi.size && rivi[j].alkuperä?.first == alku.first) j++
                val pala = rivi.subList(i, j)
                val teksti = pala.map { it.merkki }.joinToString("")
                val edeltäväLeveys = leveys(rivi.subList(0, i), mitoitus)
                val tekstinLeveys = leveys(pala, mitoitus)
                palat += Tekstipala(
                    tapahtuma = alku.first,
                    alku = alku.second,
                    teksti = teksti,
                    rivi = rivinIndeksi,
                    x = edeltäväLeveys,
                    leveys = tekstinLeveys,
                )
                i = j
            }
        }
        return palat
    }

    /** Tekstin rivimäärä: tyhjässäkin on yksi rivi. */
    fun rivejä(palat: List<Tekstipala>): Int = max((palat.maxOfOrNull { it.rivi } ?: -1) + 1, 1)

    /**
     * Ankkurin kohta rivillään tai null, jos kohta ei osu tekstipalaan.
     * x lasketaan rivin alusta.
     */
    fun x(palat: List<Tekstipala>, ankkuri: Tavuankkuri, mitoitus: Leveys): Tekstikohta? {
        // An anchor inside a piece maps into it; one exactly at the end of the event's last piece
        // also maps, e.g. alku 0 and "lau-" accept merkki 4.
        if (ankkuri.merkki < 0) return null
        val omat = palat.filter { it.tapahtuma == ankkuri.tapahtuma }
        val siinä = omat.firstOrNull {
            ankkuri.merkki >= it.alku && ankkuri.merkki < it.alku + it.teksti.length
        }
        if (siinä != null) return sijainti(ankkuri, mitoitus, siinä)
        // Kohta heti tapahtuman viimeisen palan perässä kelpaa myös.
        val viimeinen = omat.lastOrNull() ?: return null
        return if (ankkuri.merkki == viimeinen.alku + viimeinen.teksti.length) {
            sijainti(ankkuri, mitoitus, viimeinen)
        } else {
            null
        }
    }

    /**
     * Laskee jokaisen tavun alkukohdan rivillä tavuttamalla tapahtumien
     * tekstin sanoittain.
     */
    fun tavujenAlut(palat: List<Tekstipala>, mitoitus: Leveys): List<Tavunalku> {
        val tulos = mutableListOf<Tavunalku>()
        // Padding to each piece's alku keeps string indices equal to the character indices stored
        // in anchors.
        for (tapahtuma in palat.map { it.tapahtuma }.toSortedSet()) {
            val teksti = StringBuilder()
            for (pala in palat.filter { it.tapahtuma == tapahtuma }.sortedBy { it.alku }) {
                while (teksti.length < pala.alku) teksti.append(' ')
                teksti.append(pala.teksti)
            }
            var i = 0
            while (i < teksti.length) {
                if (teksti[i] == ' ') {
                    i++
                    continue
                }
                var j = i
                while (j < teksti.length && teksti[j] != ' ') j++
                // Jatkuvan tavun yhdysmerkki ei kuulu tavutettavaan sanaan
                val sana = teksti.substring(i, j).removeSuffix("-")
                var alku = i
                for (tavu in Suomentavutus.tavutaSana(sana)) {
                    val ankkuri = Tavuankkuri(tapahtuma, alku)
                    x(palat, ankkuri, mitoitus)?.let { sijainti ->
                        tulos += Tavunalku(ankkuri, sijainti.rivi, sijainti.x)
                    }
                    alku += tavu.length
                }
                i = j
            }
        }
        return tulos
    }

    private fun sijainti(ankkuri: Tavuankkuri, mitoitus: Leveys, p: Tekstipala): Tekstikohta {
        // Adds the width of the piece's prefix before the anchor: x 20, alku 2, text "ulu" and
        // merkki 3 measure "u".
        val edeltäväLeveys = mitoitus.tekstinLeveys(p.teksti.take(ankkuri.merkki - p.alku))
        return Tekstikohta(p.rivi, p.x + edeltäväLeveys)
    }
}
