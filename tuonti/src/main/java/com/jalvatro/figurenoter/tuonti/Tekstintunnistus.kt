/*
 * Turns recognised word boxes into plain text. riveiksi groups the words into lines ordered by
 * descending keskiY. kokoa walks those lines and inserts a blank line wherever the gap is
 * unusually large. When a chord-only line directly precedes a non-chord line, kokoa calls
 * sointurivi, which spaces each chord over the matching character column of that following line.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.onSointumerkki
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Kokoaa tekstintunnistuksen palauttamat sanat (keskiviivoineen ja laatikoineen) tekstiksi:
 * sanat ryhmitellään riveiksi, ja sointurivin soinnut sijoitetaan seuraavan
 * lauluteksti-rivin merkkien kohdalle.
 */
object Tekstintunnistus {

    data class Sana(
        val teksti: String,
        val vasen: Double,
        val oikea: Double,
        val keskiY: Double,
        val korkeus: Double,
    )

    data class Rivi(
        val sanat: List<Sana>,
        val keskiY: Double,
        val korkeus: Double,
    ) {
        /**
         * Every word must be a chord marker or "|"; riveiksi never produces a line without words.
         */
        val onSointurivi: Boolean get() = sanat.all { Sointu.onSointumerkki(it.teksti) || it.teksti == "|" }
    }

    fun kokoa(sanat: List<Sana>): String {
        val rivit = riveiksi(sanat)
        if (rivit.isEmpty()) return ""

        // Selvästi tavanomaista suurempi rivien väli tulkitaan kappalerajaksi,
        // jolloin väliin jää tyhjä rivi.
        val välit = rivit.zipWithNext { a, b -> a.keskiY - b.keskiY }
        // With a single line there are no gaps, so the typical gap falls back to 0.0.
        val tavallinenVäli = välit.mediaani() ?: 0.0
        val korkeus = rivit.map { it.korkeus }.mediaani() ?: 0.0

        val tulos = mutableListOf<String>()
        rivit.forEachIndexed { i, rivi ->
            if (i > 0) {
                val väli = rivit[i - 1].keskiY - rivi.keskiY
                // Example: typical gap 20 and height 10 give a threshold of max(32, 22) = 32, so a
                // gap of 35 adds an empty line.
                if (väli > maxOf(tavallinenVäli * 1.6, korkeus * 2.2)) tulos.add("")
            }
            // The last line, and a chord line followed by another chord line, fall through to
            // plain space-joined text.
            if (rivi.onSointurivi && i + 1 < rivit.size && !rivit[i + 1].onSointurivi) {
                tulos.add(sointurivi(rivi, rivit[i + 1]))
            } else {
                tulos.add(rivi.sanat.joinToString(" ") { it.teksti })
            }
        }
        return tulos.joinToString("\n")
    }

    /** Ryhmittelee sanat keskiviivojen läheisyyden perusteella riveiksi yläreunasta alas. */
    internal fun riveiksi(sanat: List<Sana>): List<Rivi> {
        class Kokoava(var sanat: MutableList<Sana>, var keskiY: Double, var korkeus: Double)
        val rivit = mutableListOf<Kokoava>()
        for (sana in sanat.sortedByDescending { it.keskiY }) {
            // Because words arrive from highest to lowest, only the most recent lines can still
            // match; a word joins when its centre lies within half the larger height.
            val liittyy = rivit.lastOrNull { abs(it.keskiY - sana.keskiY) < maxOf(it.korkeus, sana.korkeus) * 0.5 }
            if (liittyy != null) {
                liittyy.sanat.add(sana)
                // Incremental running mean: centre 100 with one word plus a word at 104 gives 100
                // + 4/2 = 102.
                liittyy.keskiY += (sana.keskiY - liittyy.keskiY) / liittyy.sanat.size
                liittyy.korkeus = max(liittyy.korkeus, sana.korkeus)
            } else {
                rivit.add(Kokoava(mutableListOf(sana), sana.keskiY, sana.korkeus))
            }
        }
        return rivit.map { Rivi(it.sanat.sortedBy { s -> s.vasen }, it.keskiY, it.korkeus) }
            .sortedByDescending { it.keskiY }
    }

    /**
     * Muodostaa sointurivin tekstin: kukin sointu sijoitetaan vaaka-asemansa perusteella
     * [sanat]-rivin vastaavaan merkkisarakkeeseen, rivin lopun yli menevät soinnut
     * merkin leveyden mukaan rivin perään.
     */
    internal fun sointurivi(soinnut: Rivi, sanat: Rivi): String {
        // Vaakaväli per sarake (merkkiasema lauluteksti-rivillä).
        val sarakkeet = mutableListOf<Pair<Double, Int>>() // vasen -> sarakeindeksi
        var sarake = 0
        sanat.sanat.forEachIndexed { n, sana ->
            val merkit = sana.teksti.length
            val askel = (sana.oikea - sana.vasen) / maxOf(merkit, 1)
            // Characters get evenly spaced positions: "abc" from 10 to 40 has steps of 10, giving
            // columns at 10, 20 and 30.
            for (k in 0 until merkit) sarakkeet.add(sana.vasen + k * askel to sarake + k)
            sarake += merkit
            if (n + 1 < sanat.sanat.size) {
                // The space between two words is one column starting at the earlier word's right
                // edge.
                sarakkeet.add(sana.oikea to sarake)
                sarake += 1
            }
        }
        val loppu = sanat.sanat.lastOrNull()?.oikea ?: 0.0
        val merkinLeveys = if (sanat.sanat.isEmpty()) {
            0.01
        } else {
            (loppu - (sanat.sanat.firstOrNull()?.vasen ?: 0.0)) / maxOf(1, sarake)
        }

        val rivi = StringBuilder()
        fun aseta(oikea: Int, merkki: String) {
            while (rivi.length < oikea) rivi.append(' ')
            rivi.append(merkki)
        }
        for (sointu in soinnut.sanat) {
            if (sointu.teksti == "|") continue
            // Viimeinen sarake, joka alkaa viimeistään puolen merkin päässä soinnun vasemmasta reunasta.
            val sarakeIndeksi = sarakkeet.lastOrNull { (x, _) -> x <= sointu.vasen + merkinLeveys * 0.5 }?.second ?: 0
            val naviin = sointu.vasen > loppu
            val kohta = if (naviin) {
                // Example: 20 columns, line end 200, width 10 and a chord at 230 give 21 + 3 = 24.
                sarake + 1 + ((sointu.vasen - loppu) / maxOf(merkinLeveys, 1e-6)).roundToInt()
            } else {
                sarakeIndeksi
            }
            // Sointu ei osu edellisen päälle: vähintään yksi väli edellisen jälkeen.
            aseta(max(kohta, if (rivi.isEmpty()) 0 else rivi.length + 1), sointu.teksti)
        }
        return rivi.toString()
    }

    /**
     * For an even count this takes the upper middle value; an empty list gives null.
     */
    private fun List<Double>.mediaani(): Double? = sorted().getOrNull(size / 2)
}
