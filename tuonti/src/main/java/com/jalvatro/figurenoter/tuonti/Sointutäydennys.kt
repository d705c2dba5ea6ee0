/*
 * Merges chords and syllable-continuation marks read from an image into a song. täydennä collects
 * every note that has a syllable, with its measure, event index and beat offset. It then aligns
 * the image syllables to those notes with kohdista, and both later passes work from that one
 * ordered set of pairs over a copied measure list. The first pass sets continuation flags on
 * notes. The second places each image chord at the beat of the note matched by the nearest aligned
 * syllable on its row. It returns the new song together with counts of what changed.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tahdinsointu
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tapahtuma
import com.jalvatro.figurenoter.ydin.leveys

import kotlin.math.abs
import kotlin.math.max

/**
 * Täydentää kappaleen kuvasta tunnistetuilla soinnuilla ja tavujen jatkomerkeillä:
 * soinnut kohdistetaan samalla rivillä lähimpään kohdistettuun kuvatavuun
 * ja sijoitetaan tahtiin sitä vastaavan sävelen iskukohtaan.
 */
object Sointutäydennys {

    data class Kuvasointu(val sointu: Sointu, val x: Double, val rivi: Int)

    /**
     * jatkuu means the image shows this syllable continuing. rivi must equal a chord's rivi for
     * the syllable to anchor that chord.
     */
    data class Kuvatavu(val teksti: String, val x: Double, val jatkuu: Boolean = false, val rivi: Int)

    /**
     * Measure numbers repeat when several chords land in the same measure.
     */
    data class Tulos(
        val lisätytSoinnut: List<Int> = emptyList(),  // tahdin numero (1-perustainen)
        val korjatutSoinnut: List<Int> = emptyList(),
        val tavuviivat: Int = 0
    )

    fun täydennä(
        alku: Kappale,
        soinnut: List<Kuvasointu>,
        tavut: List<Kuvatavu>
    ): Pair<Kappale, Tulos> {
        // Kappaleen tavulliset sävelet ja niiden sijainnit
        val sävelet = mutableListOf<Paikka>()
        alku.tahdit.forEachIndexed { tahtiIdx, tahti ->
            var isku = 0.0
            tahti.tapahtumat.forEachIndexed { i, t ->
                if (t is Sävel) {
                    t.tavu?.let { sävelet.add(Paikka(tahtiIdx, i, isku, it)) }
                }
                isku += t.leveys
            }
        }
        /**
         * With nothing to align, the original song is returned untouched with an empty Tulos.
         */
        if (sävelet.isEmpty() || tavut.isEmpty()) return alku to Tulos()

        // Kohdistetaan kuvatavut kappaleen tavuihin jonon pohjalta (sekvenssikohdistus,
        // joka sietää pieniä lukuvirheitä), jotta jatkomerkit ja
        // sointukohdistus saadaan tuotettua samasta, järjestysvarmasta kohdistuksesta.
        val parit = kohdista(tavut.map { it.teksti }, sävelet.map { it.tavu })

        /**
         * Later steps replace measures in this copy, so each step sees the changes made by earlier
         * steps.
         */
        var tahdit = alku.tahdit.toMutableList()
        var tavuviivat = 0
        val lisätytSoinnut = mutableListOf<Int>()
        val korjatutSoinnut = mutableListOf<Int>()

        // Jatkomerkit: jos kuvan tavu jatkuu mutta kappaleen tavu ei,
        // merkitään kappaleen tavu jatkuvaksi kuvan mukaan.
        for ((k, s) in parit) {
            if (!tavut[k].jatkuu) continue
            val paikka = sävelet[s]
            val tapahtuma = tahdit[paikka.tahti].tapahtumat[paikka.indeksi] as? Sävel ?: continue
            // Only flags that change are counted. A note that already continues leaves tavuviivat
            // unchanged.
            if (!tapahtuma.tavuJatkuu) {
                val uudet = tahdit[paikka.tahti].tapahtumat.toMutableList()
                uudet[paikka.indeksi] = tapahtuma.copy(tavuJatkuu = true)
                tahdit[paikka.tahti] = tahdit[paikka.tahti].copy(tapahtumat = uudet)
                tavuviivat++
            }
        }

        val säveläKuvatavulle = HashMap<Int, Int>()  // kuvatavun indeksi → sävelen indeksi
        for ((k, s) in parit) säveläKuvatavulle.putIfAbsent(k, s)

        /**
         * Chords are applied in input order, so a later chord at the same beat compares against,
         * and may replace, an earlier one.
         */
        for (kuvasointu in soinnut) {
            // Lähin samalla rivillä oleva kohdistettu kuvatavu
            val lähinSävel = (tavut.indices)
                .filter { tavut[it].rivi == kuvasointu.rivi && säveläKuvatavulle[it] != null }
                .minByOrNull { abs(tavut[it].x - kuvasointu.x) } ?: continue
            val paikka = sävelet[säveläKuvatavulle[lähinSävel] ?: continue]

            var tahti = tahdit[paikka.tahti]
            // An existing chord counts as the same beat within 0.01 of a beat, which tolerates
            // floating-point sums of widths.
            val olemassa = tahti.soinnut.indexOfFirst { abs(it.isku - paikka.isku) < 0.01 }
            if (olemassa >= 0) {
                // Korjataan vain, jos soinnun nimi eroaa
                if (tahti.soinnut[olemassa].sointu.nimi != kuvasointu.sointu.nimi) {
                    val listaUusi = tahti.soinnut.toMutableList()
                    listaUusi[olemassa] = listaUusi[olemassa].copy(sointu = kuvasointu.sointu)
                    tahti = tahti.copy(soinnut = listaUusi)
                    korjatutSoinnut.add(paikka.tahti + 1)
                }
            } else {
                // Re-sorting keeps the measure's chords ordered by beat after appending.
                tahti = tahti.copy(soinnut = (tahti.soinnut + Tahdinsointu(paikka.isku, kuvasointu.sointu))
                    .sortedBy { it.isku })
                lisätytSoinnut.add(paikka.tahti + 1)
            }
            tahdit[paikka.tahti] = tahti
        }

        return alku.copy(tahdit = tahdit) to Tulos(lisätytSoinnut, korjatutSoinnut, tavuviivat)
    }

    private class Paikka(val tahti: Int, val indeksi: Int, val isku: Double, val tavu: String)

    /**
     * Needleman–Wunsch -tyyppinen sekvenssikohdistus kuvan tavujen ja kappaleen
     * jäsennettyjen tavujen välillä. Parit pysyvät aina samassa järjestyksessä.
     */
    internal fun kohdista(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
        val n = a.size
        val m = b.size
        val aa = a.map { vertailumuoto(it) }
        val bb = b.map { vertailumuoto(it) }

        fun osuma(i: Int, j: Int): Int = when {
            // Scoring: an exact match gives 3, a near match 1, anything else -2, and a gap -1. For
            // example, "kul" and "kuu" have distance 1 and threshold max(1, 3/3) = 1, so they
            // score 1.
            aa[i] == bb[j] -> 3
            // Lähes samat tavut (pieni muokkausetäisyys) kelpaavat heikompana osumana
            muokkausetäisyys(aa[i], bb[j]) <= max(1, minOf(aa[i].length, bb[j].length) / 3) -> 1
            else -> -2
        }
        val aukko = -1
        val pisteet = Array(n + 1) { IntArray(m + 1) }
        /**
         * The border rows charge one gap per skipped syllable, so leading unmatched syllables cost
         * -1 each.
         */
        for (i in 0..n) pisteet[i][0] = i * aukko
        for (j in 0..m) pisteet[0][j] = j * aukko
        for (i in 1..n) for (j in 1..m) {
            pisteet[i][j] = maxOf(
                pisteet[i - 1][j - 1] + osuma(i - 1, j - 1),
                pisteet[i - 1][j] + aukko,
                pisteet[i][j - 1] + aukko
            )
        }
        // Takaisinseuranta: pareiksi otetaan vain hyväksytyt osumat,
        // liian erilaisia tavuja ei tulosteta.
        val paritRev = ArrayList<Pair<Int, Int>>()
        var i = n
        var j = m
        while (i > 0 && j > 0) {
            // Traceback prefers the diagonal, then skipping a syllable of a, then one of b, so
            // ties resolve the same way every time.
            if (pisteet[i][j] == pisteet[i - 1][j - 1] + osuma(i - 1, j - 1)) {
                // A diagonal step scoring -2 consumes both syllables but yields no pair, so pairs
                // contain only exact or near matches.
                if (osuma(i - 1, j - 1) > aukko) paritRev.add(i - 1 to j - 1)
                i--; j--
            } else if (pisteet[i][j] == pisteet[i - 1][j] + aukko) i--
            else j--
        }
        return paritRev.reversed()
    }

    /**
     * "La-" and "la" both become "la", so case, hyphens and punctuation never affect matching.
     */
    private fun vertailumuoto(tavu: String): String =
        tavu.lowercase().filter { it.isLetter() }

    /**
     * Levenshtein distance kept in two rows. For example, "kissa" against "kisa" gives 1.
     */
    private fun muokkausetäisyys(a: String, b: String): Int {
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length
        var rivi = IntArray(b.length + 1) { it }
        for (i in 1..a.length) {
            val uusi = IntArray(b.length + 1)
            uusi[0] = i
            for (j in 1..b.length) {
                val korvaus = if (a[i - 1] == b[j - 1]) 0 else 1
                uusi[j] = minOf(rivi[j] + 1, uusi[j - 1] + 1, rivi[j - 1] + korvaus)
            }
            rivi = uusi
        }
        return rivi[b.length]
    }
}
