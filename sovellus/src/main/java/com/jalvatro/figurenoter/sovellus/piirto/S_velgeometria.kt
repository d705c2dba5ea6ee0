/*
 * Computes a note's drawing geometry once, at construction, from its duration, dot, accidental and
 * slot position. The shape path is rebuilt on every read of polku.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path

import com.jalvatro.figurenoter.ydin.Muoto
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.muoto
import com.jalvatro.figurenoter.ydin.onHäntää
import com.jalvatro.figurenoter.ydin.leveysYksikköinä

/**
 * Sävelen piirtogeometria paikassa: muoto, koko, keskipiste, häntä, etumerkkinuoli ja polku.
 * Häntä ulottuu keskipisteestä paikan oikeaan reunaan asti (2 yksikköä ennen).
 */
class Sävelgeometria(sävel: Sävel, x: Float, leveys: Float, raitaY: Float) {

    val muoto: Muoto = sävel.oktaavi.muoto
    val leveys: Float
    val korkeus: Float
    val keskipiste: Offset
    val häntä: Rect?
    val nuoli: Nuoli?

    class Nuoli(val alku: Offset, val kärki: Offset, val kärkikolmio: List<Offset>)

    init {
        korkeus = 24f
        // Symbol width is capped at 24, at slot width minus 3, and at the duration's unit width
        // times 34 minus 3. For example, slot 40 and 1 unit give min(24, 37, 31) = 24.
        val symbolinLeveys = minOf(
            24f,
            minOf(
                leveys - 3f,
                (sävel.kesto.leveysYksikköinä(sävel.pisteellinen) * 34.0).toFloat() - 3f
            )
        )
        this.leveys = symbolinLeveys
        // Notes with a tail are centred on the symbol. Other notes are centred in the slot minus
        // its 3-unit gap.
        keskipiste = Offset(
            x = if (sävel.kesto.onHäntää) x + symbolinLeveys / 2f else x + (leveys - 3f) / 2f,
            y = raitaY + 21f
        )
        // The 11-tall tail ends at x + slot width − 2. For example, x=0, slot 40 and symbol 24
        // give 12 + 26 = 38. It is clamped to zero length.
        häntä = if (sävel.kesto.onHäntää) {
            val häntäKorkeus = 11f
            Rect(
                left = keskipiste.x,
                top = keskipiste.y - häntäKorkeus / 2f,
                right = keskipiste.x + maxOf(0f, leveys - symbolinLeveys / 2f - 2f),
                bottom = keskipiste.y + häntäKorkeus / 2f
            )
        } else null
        // The arrow exists only with an accidental, 19 from the centre (half height 12 plus 7).
        nuoli = sävel.etumerkki?.let {
            etumerkkinuoli(it, keskipiste, korkeus / 2f + 7f, 6f)
        }
    }

    val polku: Path get() = muotopolku(muoto, keskipiste, leveys, korkeus)
}
