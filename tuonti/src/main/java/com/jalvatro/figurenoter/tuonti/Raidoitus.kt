/*
 * Merges imported tracks into a figure-notation piece as extra per-bar event lists beside the
 * melody, padding bars to the longest track and listing track metadata melody first.
 */
package com.jalvatro.figurenoter.tuonti

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Raitatieto
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tapahtuma
import com.jalvatro.figurenoter.ydin.asetaSoitin
import com.jalvatro.figurenoter.ydin.normalisoiRaidat
import com.jalvatro.figurenoter.ydin.oletusRaidanNimi

fun Kappale.liitäRaidat(
    muut: List<Tuoturaita>,
    melodianNimi: String?,
    melodianOhjelma: Int?,
    oletusnimi: (Int) -> String = ::oletusRaidanNimi,
): Kappale {
    // Pieces of any other kind are returned unchanged.
    if (laji != Kappalelaji.kuvionuotti) return this
    if (muut.isEmpty()) {
        // With no imported tracks, only the melody instrument is set, defaulting to piano.
        val soitin = melodianOhjelma?.let { midiohjelma -> Soitin(midiohjelma) } ?: Soitin.piano
        return asetaSoitin(i = 0, uusi = soitin)
    }

    // Pad the melody so every imported track has a bar to land in.
    val määrä = maxOf(tahdit.size, muut.maxOf { it.tahdit.size })
    // Example: 3 melody bars and a 5-bar longest track append 2 empty bars.
    val täydennetyt = tahdit + List(määrä - tahdit.size) { Tahti() }
    // The melody uses default name index 0, so imported track i gets i + 1.
    val raidat = listOf(luoRaitatieto(melodianNimi, melodianOhjelma, oletusnimi(0))) +
        muut.mapIndexed { i, raita -> luoRaitatieto(raita.nimi, raita.ohjelma, oletusnimi(i + 1), raita.soitin) }
    // Each bar gets one list per imported track; a track lacking bar i gives an empty list.
    val uudet = täydennetyt.mapIndexed { i, tahti ->
        val set = muut.map { raita ->
            raita.tahdit.getOrNull(i)?.tapahtumat.orEmpty().map<Tapahtuma, Tapahtuma> {
                // Syllables are stripped from imported notes.
                if (it is Sävel) it.copy(tavu = null, tavuJatkuu = false) else it
            }
        }
        tahti.copy(lisäraidat = set)
    }
    return copy(tahdit = uudet, raidat = raidat).normalisoiRaidat()
}

private fun luoRaitatieto(
    nimi: String?,
    ohjelma: Int?,
    oletus: String,
    oma: Soitin? = null,
): Raitatieto = Raitatieto(
    nimi = nimi?.trim()?.takeIf { it.isNotEmpty() } ?: oletus,
    soitin = (oma ?: ohjelma?.let(::Soitin))?.takeIf { it != Soitin.piano }?.name,
)
