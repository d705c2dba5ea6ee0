package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.loppu
import com.jalvatro.figurenoter.ydin.raitoja
import kotlin.math.max

// Vaihtaa rivijakotilan päälle tai pois ja tyhjentää samalla kohdistimen ja valinnat.
private fun vaihdaRivijako(editori: Editori) {
    editori.tila = editori.tila.copy(
        kohdistin = null, valinta = null, valittu = null,
        rivijakotila = !editori.tila.rivijakotila
    )
}

// Toisto alkaa kappaleen alusta, jos kohdistin on kappaleen lopussa eikä mitään ole valittu.
// Muuten aloitetaan paikkavalinnan, sävelvalinnan tai kohdistimen tahdista, tässä järjestyksessä.
private fun aloitustahti(editori: Editori): Int {
    val t = editori.tila
    // A cursor at the song's end with nothing selected would otherwise start playback past the
    // last bar, so playback restarts from bar 0.
    if (t.kohdistin != null && t.valinta == null && t.valittu == null
        && t.kohdistin == editori.raidalla.loppu) return 0
    return t.valinta?.tahti ?: t.valittu?.tahti ?: t.kohdistin?.tahti ?: 0
}

// Paperin leveys ilman reunuksia, vähintään 200.
private fun paperinSisäleveys(leveys: Float) = max(200f, leveys - 88f)

/**
 * Both states are cleared together, so no play position outlives the stopped playback.
 */
private fun pysäytä(toisto: MutableState<Toisto?>, soiva: MutableState<SoivaPaikka?>) {
    FeedbackHolder.palaute.pysäytä()
    toisto.value = null; soiva.value = null
}

private fun soita(kappale: Kappale, editori: Editori, toisto: MutableState<Toisto?>) {
    val aikajana = Aikajana(
        kappale, Kappaleenasetukset.tempo(kappale), aloitustahti(editori),
        editori.toistoraidat.kuuluvat(kappale.raitoja)
    )
    // An empty timeline returns before toista is called, so the toisto state is left unchanged.
    if (aikajana.kokonaiskesto <= 0) return // ei mitään soitettavaa
    val alku = FeedbackHolder.palaute.toista(aikajana)
    toisto.value = Toisto(aikajana, alku, FeedbackHolder.palaute.toistokerta)
}
