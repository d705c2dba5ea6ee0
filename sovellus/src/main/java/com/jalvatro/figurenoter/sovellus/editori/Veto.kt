/*
 * Models the three drag gestures of the editor and turns each into an edit of the piece when it is
 * released. During a drag, siirretty gets the new pointer position and returns an updated copy, so
 * a drag state is replaced rather than changed in place. Only Kesto also derives a new value from
 * the position. On release, pudota applies the edit through the Editori, and Tapahtuma and
 * Soinnunsiirto need both a target bar and a drop point, or nothing changes.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.geometry.Offset
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Pituus
import com.jalvatro.figurenoter.ydin.Sointu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.muokkaaRaitaa
import com.jalvatro.figurenoter.ydin.siirräSointu
import com.jalvatro.figurenoter.ydin.siirräTapahtuma
import com.jalvatro.figurenoter.ydin.vaihdaKesto

/**
 * Editorissa raahattava veto: sävelen keston muutos, tapahtuman siirto tai soinnun siirto.
 */
sealed interface Veto {
    val sijainti: Offset

    /** Palauttaa vedon siirrettynä uuteen sijaintiin. */
    fun siirretty(sijainti: Offset, tahti: Tahtiasettelu, yksikköPx: Float): Veto

    /** Tekee vedon muutoksen kappaleeseen, kun veto päästetään irti. */
    fun pudota(editori: Editori, lähdetahti: Tahtiasettelu, kohde: Tahtiasettelu?, kohdassa: Offset?)

    data class Kesto(
        val valinta: Sävelvalinta,
        val paikka: Tahtiasettelu.Paikka,
        val pituus: Pituus,
        override val sijainti: Offset,
    ) : Veto {
        override fun siirretty(sijainti: Offset, tahti: Tahtiasettelu, yksikköPx: Float): Veto {
            // Pixel x is divided by yksikköPx and shifted by the bar's x to get a position in the
            // bar's own units; for example, 300 px at 2 px per unit in a bar at x 100 gives 50.
            val x = sijainti.x / yksikköPx - tahti.x
            // The distance from the note's place to that point, scaled by paikanYksikkö, is
            // rounded to the nearest length by Pituus.lähin.
            return copy(
                sijainti = sijainti,
                pituus = Pituus.lähin((x - paikka.x) / paikanYksikkö(paikka, tahti)),
            )
        }

        override fun pudota(editori: Editori, lähdetahti: Tahtiasettelu, kohde: Tahtiasettelu?, kohdassa: Offset?) {
            val uusi = pituus
            editori.muutaRaitaa { raita -> raita.vaihdaKesto(valinta.tahti, valinta.indeksi, uusi.kesto, uusi.pisteellinen) }
            // The input settings take the dropped length as well, so the next entered note uses
            // it.
            editori.tila = editori.tila.copy(asetukset = editori.tila.asetukset.copy(kesto = uusi.kesto, pisteellinen = uusi.pisteellinen))
        }
    }

    data class Tapahtuma(val valinta: Sävelvalinta, val sävel: Sävel?, override val sijainti: Offset) : Veto {
        override fun siirretty(sijainti: Offset, tahti: Tahtiasettelu, yksikköPx: Float): Tapahtuma = copy(sijainti = sijainti)

        override fun pudota(editori: Editori, lähdetahti: Tahtiasettelu, kohde: Tahtiasettelu?, kohdassa: Offset?) {
            // A drop outside any bar leaves the piece unchanged.
            if (kohde == null || kohdassa == null) return
            val raita = editori.tila.raita
            val paikat = kohde.kaista(raita)?.paikat ?: emptyList()
            val uusi = kohta(paikat, kohdassa.x.toDouble())
            // Held outside the muuta lambda so the cursor returned by the edit can be read after
            // muuta returns; its kohta minus one becomes the selected index.
            var jälkeen: Kohdistin? = null
            editori.muuta { k ->
                val (k2, j) = k.muokkaaRaitaa(raita) { it.siirräTapahtuma(valinta.tahti, valinta.indeksi, Kohdistin(kohde.indeksi, uusi)) }
                jälkeen = j; k2
            }
            // Siirron jälkeen valitaan siirretty tapahtuma.
            jälkeen?.let { editori.tila = editori.tila.copy(valittu = Sävelvalinta(it.tahti, it.kohta - 1)) }
        }
    }

    data class Soinnunsiirto(val tahti: Int, val isku: Double, val sointu: Sointu, override val sijainti: Offset) : Veto {
        override fun siirretty(sijainti: Offset, tahti: Tahtiasettelu, yksikköPx: Float): Soinnunsiirto = copy(sijainti = sijainti)

        override fun pudota(editori: Editori, lähdetahti: Tahtiasettelu, kohde: Tahtiasettelu?, kohdassa: Offset?) {
            if (kohde == null || kohdassa == null) return
            val uusi = sijoitusKohdassa(editori, kohde, kohdassa.x.toDouble(), kohdassa.y.toDouble())
            editori.muuta { it.siirräSointu(tahti, isku, kohde.indeksi, uusi) }
            // The chord's new place becomes the selection, and the chord panel is opened.
            editori.tila = editori.tila.copy(valinta = Paikkavalinta(kohde.indeksi, uusi), paneeli = Paneeli.soinnut)
        }
    }
}
