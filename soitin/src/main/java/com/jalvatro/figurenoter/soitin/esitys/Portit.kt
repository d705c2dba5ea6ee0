/*
 * Builds the playback stopping points from melody notes (timeline positions whose event is a
 * Sävel) and accompaniment beats, then merges them. Odotettava.soinnut drops the melody source and
 * Odotettava.melodia drops the beats. A beat at a melody gate's moment adds its chord and phase to
 * that gate. The merged list is returned sorted by moment.
 */
package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Sävel
import kotlin.math.abs

object Portit {

    /**
     * Pysähdyskohdat yhtenä hetken mukaan järjestettynä listana: melodian sävelet ja
     * säestyksen iskut. Samalla hetkellä oleva säestysisku yhdistyy melodiaporttiin
     * sointuna ja vaiheena.
     */
    fun laske(
        kappale: Kappale,
        aikajana: Aikajana,
        odotettava: Odotettava,
    ): List<Portti> {
        val melodia: List<Portti> = if (odotettava == Odotettava.soinnut) emptyList() else aikajana.paikat.mapNotNull { paikka ->
            val tapahtuma = kappale.tahdit.getOrNull(paikka.tahti)?.tapahtumat?.getOrNull(paikka.indeksi)
            (tapahtuma as? Sävel)?.let { Portti(paikka.alku, Korkeus(it.sävelnimi, it.oktaavi, it.etumerkki), null) }
        }
        val soinnut: List<Portti> = if (odotettava == Odotettava.melodia) emptyList() else aikajana.säestysiskut.map {
            Portti(it.alku, null, it.sointu, it.osa.odotettuVaihe)
        }
        val portit = melodia.toMutableList()
        for (sointu in soinnut) {
            // Moments within 1e-6 count as equal, so a beat at 2.0000001 merges into a melody gate
            // at 2.0.
            val i = portit.indexOfFirst { abs(it.hetki - sointu.hetki) < 1e-6 }
            if (i >= 0) portit[i] = portit[i].copy(sointu = sointu.sointu, vaihe = sointu.vaihe)
            else portit.add(sointu)
        }
        // Unmatched beats are appended after all melody gates, so this sort restores time order.
        return portit.sortedBy { it.hetki }
    }

}
