/*
 * Computes drawing geometry for notation symbols: accidental arrows, outline paths for note
 * shapes, horizontal tap ranges and rest boxes. Both arrow helpers fix the rise and tip length and
 * hand off to etumerkkinuoli, which returns the shaft start, tip and tip triangle as a
 * Sävelgeometria.Nuoli. Tap ranges for notes reuse the centre and width from Sävelgeometria, while
 * rests derive theirs from x and the width.
 */
package com.jalvatro.figurenoter.sovellus.piirto

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Muoto
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Tapahtuma
import com.jalvatro.figurenoter.ydin.Tauko
import kotlin.math.max
import kotlin.math.sqrt

// Etumerkin vino nuoli keskipisteestä ylöspäin: ylennyksellä kärki oikealle, muuten vasemmalle.
// Kärkenä kolmio, jonka tyvi on nuolen varren puolella.
fun etumerkkinuoli(etumerkki: Etumerkki, keskipiste: Offset, nousu: Float, kärjenPituus: Float): Sävelgeometria.Nuoli {
    val suunta = if (etumerkki == Etumerkki.ylennys) 1f else -1f
    // The tip sits 0.6 of the rise to the side: with nousu 8 it lands 4.8 across and 8 up from the
    // centre.
    val sivulle = nousu * 0.6f
    val kärki = Offset(keskipiste.x + suunta * sivulle, keskipiste.y - nousu)
    // Shaft length, here sqrt(4.8² + 8²) ≈ 9.33; dividing by it gives the unit direction (ux, uy)
    // from centre to tip.
    val n = sqrt(sivulle * sivulle + nousu * nousu)
    val ux = (kärki.x - keskipiste.x) / n
    val uy = (kärki.y - keskipiste.y) / n
    val leveys = kärjenPituus * 0.6f
    // Kärjen leveä tyvi (kohti keskipistettä).
    val tyvi = Offset(kärki.x - ux * kärjenPituus, kärki.y - uy * kärjenPituus)
    // Base corners step ±leveys along the perpendicular (−uy, ux), so a 3.5 tip is 4.2 wide at its
    // base.
    val kolmio = listOf(
        kärki,
        Offset(tyvi.x - uy * leveys, tyvi.y + ux * leveys),
        Offset(tyvi.x + uy * leveys, tyvi.y - ux * leveys),
    )
    return Sävelgeometria.Nuoli(keskipiste, kärki, kolmio)
}

// Poikkeussävelen nuoli annetusta keskipisteestä.
fun poikkeussävelenNuoli(etumerkki: Etumerkki, keskipiste: Offset): Sävelgeometria.Nuoli =
    etumerkkinuoli(etumerkki, keskipiste, nousu = 8f, kärjenPituus = 3.5f)

// Pohjasävelen nuoli nimen ruudun yläreunan kohdalle.
fun pohjasävelenNuoli(etumerkki: Etumerkki, ruutu: Rect, nimenLeveys: Float): Sävelgeometria.Nuoli {
    // The centre sits at 30% of the name width and 2 units below the box top.
    val keskki = Offset(ruutu.left + nimenLeveys * 0.3f, ruutu.top + 2f)
    return etumerkkinuoli(etumerkki, keskki, nousu = 7f, kärjenPituus = 3.5f)
}

// Muodon polku keskipisteen c ympärille annetulla leveydellä ja korkeudella.
fun muotopolku(muoto: Muoto, c: Offset, leveys: Float, korkeus: Float = leveys): Path {
    val rx = leveys / 2f; val ry = korkeus / 2f
    val p = Path()
    when (muoto) {
        Muoto.ympyrä -> p.addOval(Rect(c.x - rx, c.y - ry, c.x + rx, c.y + ry))
        Muoto.neliö -> p.addRect(Rect(c.x - rx, c.y - ry, c.x + rx, c.y + ry))
        Muoto.kolmio -> {
            p.moveTo(c.x, c.y - ry); p.lineTo(c.x + rx, c.y + ry); p.lineTo(c.x - rx, c.y + ry); p.close()
        }
        Muoto.vinoneliö -> {
            p.moveTo(c.x, c.y - ry); p.lineTo(c.x + rx, c.y); p.lineTo(c.x, c.y + ry); p.lineTo(c.x - rx, c.y); p.close()
        }
        // Two separate unclosed strokes, so filling this path covers no area.
        Muoto.risti -> {
            p.moveTo(c.x - rx, c.y - ry); p.lineTo(c.x + rx, c.y + ry)
            p.moveTo(c.x - rx, c.y + ry); p.lineTo(c.x + rx, c.y - ry)
        }
    }
    return p
}

// Tapahtuman napautusalue X-suunnassa marginaalin kera.
fun napautusalue(tapahtuma: Tapahtuma, x: Double, leveys: Double): ClosedFloatingPointRange<Double> {
    val marginaali = 2.0
    return when (tapahtuma) {
        is Sävel -> {
            val g = Sävelgeometria(tapahtuma, x.toFloat(), leveys.toFloat(), 0f)
            (g.keskipiste.x - g.leveys / 2 - marginaali)..(g.keskipiste.x + g.leveys / 2 + marginaali)
        }
        is Tauko -> (x - marginaali)..(x + kotlin.math.min(24.0, leveys - 3) + marginaali)
    }
}

// Tauon laatikko raidan kohdalla.
fun taukolaatikko(x: Float, leveys: Float, raitaY: Float): Rect {
    val korkeus = 14f
    // Laatikon keskikohta on 21 yksikköä raidan alapuolella.
    val yTop = raitaY + 21f - korkeus / 2
    // Width shrinks by 3 but never below 0; with raitaY 100 the box spans y 114..128.
    return Rect(x, yTop, x + max(0f, leveys - 3), yTop + korkeus)
}
