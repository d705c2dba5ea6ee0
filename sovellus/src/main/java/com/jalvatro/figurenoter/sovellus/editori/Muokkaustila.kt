package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.geometry.Offset
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Sointukirjoitus
import com.jalvatro.figurenoter.ydin.Syöttöasetukset
import com.jalvatro.figurenoter.ydin.Tahtialue
import com.jalvatro.figurenoter.ydin.loppu
import com.jalvatro.figurenoter.ydin.raitana
import com.jalvatro.figurenoter.ydin.raitoja

/**
 * Editorin tila.
 *
 * [valinta] on valittu sointupaikka, [sanatMuokattavana] tahti, jonka sanat ovat muokattavina,
 * [kohdistin] kohta tahdin tapahtumien joukossa ja [valittu] valittu tapahtuma. [raita] on
 * käsiteltävä raita ja [tahtialue] valittu tahtien alue. [valikko] on pitkään painetun tahdin
 * indeksi ja painalluskohta; null, kun tahtivalikko on kiinni.
 */
data class Muokkaustila(
    val valinta: Paikkavalinta? = null,
    val sointukirjoitus: Sointukirjoitus = Sointukirjoitus(),
    val sanatMuokattavana: Int? = null,
    val kohdistin: Kohdistin? = null,
    val valittu: Sävelvalinta? = null,
    val paneeli: Paneeli = Paneeli.soinnut,
    val rivijakotila: Boolean = false,
    val raita: Int = 0,
    val raitapyyntö: Raitapyyntö? = null,
    val asetukset: Syöttöasetukset = Syöttöasetukset(),
    val rivijako: List<List<Int>> = emptyList(),
    val tahtialue: Tahtialue? = null,
    val valikko: Pair<Int, Offset>? = null,
) {
    /**
     * Sovittaa tilan kappaleeseen: olemattomat raidat nollataan, olemattomiin tahteihin tai
     * tapahtumiin osoittavat valinnat poistetaan, tahtialue rajataan tahtien määrään ja
     * kelvoton kohdistin siirretään raidan loppuun.
     */
    fun sovita(kappale: Kappale): Muokkaustila {
        var t = this
        // The track is fixed first, because every later check reads the measures of t.raita.
        if (raita >= kappale.raitoja) t = t.copy(raita = 0)
        raitapyyntö?.let { if (it.raita >= kappale.raitoja) t = t.copy(raitapyyntö = null) }
        val katseutuksanko = kappale.raitana(t.raita)
        val tahdit = katseutuksanko.tahdit
        // getOrNull drops the selection when either the measure or the event index is out of
        // range, including negative values.
        t.valittu?.let { valittu -> if (tahdit.getOrNull(valittu.tahti)?.tapahtumat?.getOrNull(valittu.indeksi) == null) t = t.copy(valittu = null) }
        t.valinta?.let { if (it.tahti !in tahdit.indices) t = t.copy(valinta = null) }
        t.sanatMuokattavana?.let { if (it !in tahdit.indices) t = t.copy(sanatMuokattavana = null) }
        // The area is kept but clamped to the measure count rather than dropped.
        t.tahtialue?.let { alue -> t = t.copy(tahtialue = alue.rajattu(tahdit.size)) }
        // Kohta may equal the event count, the place after the last event; only larger values are
        // invalid. The short-circuit keeps tahdit[it.tahti] in range.
        t.kohdistin?.let { if (it.tahti !in tahdit.indices || it.kohta > tahdit[it.tahti].tapahtumat.size) t = t.copy(kohdistin = katseutuksanko.loppu) }
        return t
    }
}
