package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.onSointumerkki
import kotlin.math.abs
import kotlin.math.max

/**
 * Lukee kuvan tekstintunnistuksen sanoista sointurivien soinnut ja niiden alla
 * olevien laulurivien tavut.
 */
object Kuvanluku {

    /**
     * Tekstintunnistus tuottaa toisinaan latinalaisten merkkien näköisiä muita
     * Unicode-merkkejä. Ne korvataan latinalaisilla ennen jäsentämistä.
     */
    private val korvaukset = mapOf(
        '\u0410' to 'A',  // Kyrillinen A -> A
        '\u0412' to 'B',  // Kyrillinen Ve -> B
        '\u0421' to 'C',  // Kyrillinen Es -> C
        '\u0415' to 'E',  // Kyrillinen Je -> E
        '\u041D' to 'H',  // Kyrillinen En -> H
        '\u041C' to 'M',  // Kyrillinen Em -> M
        '\u2077' to '7',  // ⁷
        '\u2079' to '9',  // ⁹
        '\u2076' to '6',  // ⁶
        '\u2074' to '4',  // ⁴
        '\u00B2' to '2',  // ²
        '\u266F' to '#',  // ♯
        '\u266D' to 'b',  // ♭
    )

    data class Luettu(val nimi: String, val x: Double)

    data class Tulos(
        val soinnut: List<Sointutäydennys.Kuvasointu> = emptyList(),
        val tavut: List<Sointutäydennys.Kuvatavu> = emptyList(),
    )

    /** Lukee sointurivin soinnut suoraan kuvasta. */
    fun interface Sointurivinlukija {
        fun lue(keskiY: Double, korkeus: Double, alkaen: Double): List<Luettu>
    }

    fun lue(sanat: List<Tekstintunnistus.Sana>, sointurivinlukija: Sointurivinlukija? = null): Tulos {
        val normalisoidut = sanat.map { it.copy(teksti = normalisoi(it.teksti)) }
        val rivit = Tekstintunnistus.riveiksi(normalisoidut)

        val tulosSoinnut = mutableListOf<Sointutäydennys.Kuvasointu>()
        val tulosTavut = mutableListOf<Sointutäydennys.Kuvatavu>()

        val sointuRivit = rivit.indices.filter { onSointurivi(rivit[it]) }
        sointuRivit.withIndex().forEach { (i, r) ->
            val rivi = rivit[r]

            // Laulurivi haetaan sointurivin ja seuraavan sointurivin väliltä:
            // ensimmäinen rivi, jolla on vähintään kolme kirjaimia sisältävää sanaa.
            val seuraava = if (i + 1 < sointuRivit.size) sointuRivit[i + 1] else rivit.size
            // The lyric line is searched only before the next chord row, so each lyric line
            // belongs to at most one chord row. If there is none, reading starts at 0.0.
            val laulu = rivit.subList(r + 1, seuraava)
                .firstOrNull { ehdokas -> ehdokas.sanat.count { sana -> sana.teksti.any { it.isLetter() } } >= 3 }
            // Reading of the chord row starts one row height left of the lyric line's first word.
            val alku = laulu?.sanat?.firstOrNull()?.let { ekaSana -> ekaSana.vasen - rivi.korkeus } ?: 0.0

            val luetut = sointurivinlukija?.lue(rivi.keskiY, rivi.korkeus, alku) ?: emptyList()

            // Tekstintunnistuksen sointumerkit yhdistetään kuvasta luettuihin:
            // lähekkäisistä pidetään pidempi nimi, uudet lisätään.
            val soinnut = luetut.toMutableList()
            rivi.sanat.filter { Sointu.onSointumerkki(it.teksti) }.forEach { sana ->
                val x = (sana.vasen + sana.oikea) / 2
                // A chord within 1.5 row heights counts as the same chord. For example, with a row
                // height of 20, x values 100 and 125 match.
                val yhtenevä = soinnut.indexOfFirst { abs(it.x - x) < rivi.korkeus * 1.5 }
                when {
                    // The OCR name wins only if it extends the name read from the image. "G7"
                    // replaces "G", but "Am" never replaces "G".
                    yhtenevä >= 0 && sana.teksti.length > soinnut[yhtenevä].nimi.length &&
                            sana.teksti.startsWith(soinnut[yhtenevä].nimi) ->
                        soinnut[yhtenevä] = soinnut[yhtenevä].copy(nimi = sana.teksti)
                    yhtenevä >= 0 -> Unit
                    else -> soinnut.add(Luettu(sana.teksti, x))
                }
            }
            soinnut.forEach { luettu ->
                val s = Sointu(luettu.nimi) ?: return@forEach
                tulosSoinnut += Sointutäydennys.Kuvasointu(s, luettu.x, i)
            }

            if (laulu != null) tulosTavut.addAll(tavut(laulu, i))
        }
        return Tulos(tulosSoinnut, tulosTavut)
    }

    /**
     * Jakaa laulurivin sanat tavuiksi yhdysmerkkien kohdalta. Pelkät viivat merkitsevät
     * edellisen tavun jatkuvaksi, ja pelkät säkeistönumerot ohitetaan.
     */
    internal fun tavut(rivi: Tekstintunnistus.Rivi, rivi2: Int): List<Sointutäydennys.Kuvatavu> {
        val tavut = mutableListOf<Sointutäydennys.Kuvatavu>()

        rivi.sanat.forEach { sana ->
            if (sana.teksti.all { it == '-' || it == '\u2013' }) {
                if (tavut.isNotEmpty()) {
                    // A dash at the start of the line has no syllable to mark, so it is ignored.
                    tavut[tavut.lastIndex] = tavut.last().copy(jatkuu = true)
                }
                return@forEach
            }
            // A verse number is skipped only when no letters follow its first two characters.
            if (Säkeistöt.säkeistönNumero(sana.teksti) != null && !sana.teksti.drop(2).any { it.isLetter() }) {
                return@forEach
            }

            // Tavun x-koordinaatti arvioidaan sen merkkien keskikohdasta sanan sisällä.
            val osat = sana.teksti.split("-")
            // max(1, …) keeps empty text from dividing by zero.
            val merkinLeveys = (sana.oikea - sana.vasen) / max(1, sana.teksti.length)
            var alku = 0
            osat.forEachIndexed { i, osa ->
                if (!osa.any { it.isLetter() }) {
                    alku += osa.length + 1
                    return@forEachIndexed
                }
                // For example, "lau-lu" with vasen 0 and width 60 gives 10 per character. "lau"
                // gets x 15, and "lu" starts at 4, so it gets x 50.
                val x = sana.vasen + (alku + osa.length / 2.0) * merkinLeveys
                // Every part except the last continues into the next syllable.
                tavut.add(Sointutäydennys.Kuvatavu(osa, x, i < osat.lastIndex, rivi2))
                alku += osa.length + 1
            }
        }
        return tavut
    }

    /** Palauttaa tekstin pisimmän alkuosan, joka on sointumerkki, tai tyhjän merkkijonon. */
    internal fun pisinSointu(teksti: String): String {
        var ehdokas = teksti
        while (ehdokas.isNotEmpty()) {
            if (Sointu.onSointumerkki(ehdokas)) return ehdokas
            // Characters are dropped from the end until the rest is a chord mark.
            ehdokas = ehdokas.dropLast(1)
        }
        return ""
    }

    /** Rivi on sointurivi, jos siinä on sointumerkki ja vähintään puolet sanoista on sointumerkkejä. */
    internal fun onSointurivi(rivi: Tekstintunnistus.Rivi): Boolean {
        val soinnut = rivi.sanat.count { Sointu.onSointumerkki(it.teksti) }
        // Two chord marks out of four words is enough.
        return soinnut >= 1 && soinnut * 2 >= rivi.sanat.size
    }

    internal fun normalisoi(teksti: String): String =
        teksti.map { korvaukset[it] ?: it }.joinToString("")
}
