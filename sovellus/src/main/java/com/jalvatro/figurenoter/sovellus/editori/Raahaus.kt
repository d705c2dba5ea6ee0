/*
 * Turns a press point into a drag start and draws a preview that follows the drag. vedonAlku
 * checks three targets in fixed order: the selected event's duration handle, then that event's
 * symbol box, then the chord letters in the chord row. It returns the first match as a Veto with a
 * zero offset, or null if nothing is hit. Vedonesikatselu draws a different preview for each Veto
 * kind. The Kesto preview is placed from layout coordinates scaled by mittakaava and screen
 * density, while the other two kinds are placed directly at the pixel position in sijainti.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvatro.figurenoter.sovellus.käännä
import com.jalvatro.figurenoter.sovellus.nuottifontti
import com.jalvatro.figurenoter.sovellus.piirto.color
import com.jalvatro.figurenoter.sovellus.piirto.tekstiColor
import com.jalvatro.figurenoter.sovellus.sävelkirjaimet
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Pituus
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.leveys
import com.jalvatro.figurenoter.ydin.nimi
import com.jalvatro.figurenoter.ydin.näyttönimi

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.dotted

import org.jetbrains.compose.resources.stringResource

/** Kokeile aloittaa raahaus kohdasta p. */
internal fun vedonAlku(editori: Editori, t: Tahtiasettelu, p: Offset): Veto? {
    val aX = p.x.toDouble(); val aY = p.y.toDouble()
    val tila = editori.tila
    val kaista = t.kaista(tila.raita)

    // 1) valitun tapahtuman kestokotva tai symboli
    val valinta = tila.valittu
    // The selected event is only checked when it lies in this bar and the active track has a lane
    // here; otherwise only the chords are tested.
    if (valinta != null && valinta.tahti == t.indeksi && kaista != null) {
        val ry = kaista.y
        val paikka = kaista.paikat.getOrNull(valinta.indeksi)
        if (paikka != null) {
            // cy is the vertical middle of the lane's 42-unit hit band that is used just below.
            val cy = ry + 21.0
            val o = paikka.x + paikka.leveys                  // kotva paikan oikeassa reunassa
            // The handle is tested before the symbol box, so where the two areas overlap the press
            // resizes instead of moving. With o=100 and cy=121, the handle accepts x from 84 to
            // 114 and y from 105 to 137.
            if (kotvaOsuu(aX, aY, o, cy)) {
                return Veto.Kesto(valinta, paikka, Pituus(paikka.tapahtuma.kesto, paikka.tapahtuma.pisteellinen), Offset.Zero)
            }
            // The symbol box is at most 24 wide and narrows on short places. For example, leveys
            // 20 gives knb 17, so the box spans from x-4 to x+21.
            val knb = minOf(24.0, paikka.leveys - 3)
            if (aX >= paikka.x - 4 && aX <= paikka.x + knb + 4 && aY >= ry && aY <= ry + 42.0) {
                // The note is null when the event is not a Sävel, and the preview then draws a
                // white bubble.
                return Veto.Tapahtuma(valinta, paikka.tapahtuma as? Sävel, Offset.Zero)
            }
        }
    }
    // 2) sointukirjain
    for (k in t.soinnut) {
        // Chords are tested in list order and the first one hit wins; the chord row is 24 units
        // tall from sointuraitaY.
        if (aX >= k.x && aX <= k.x + k.leveys &&
            aY >= t.sointuraitaY && aY <= t.sointuraitaY + 24.0) {
            return Veto.Soinnunsiirto(t.indeksi, k.isku, k.sointu, Offset.Zero)
        }
    }
    return null
}

/** Paikan oma yksikkö: paikan leveys tapahtuman leveysyksikköä kohden. */
internal fun paikanYksikkö(paikka: Tahtiasettelu.Paikka, tahti: Tahtiasettelu): Double =
    if (paikka.tapahtuma.leveys > 0) paikka.leveys / paikka.tapahtuma.leveys else tahti.yksikkö

/**
 * The box is slightly asymmetric around the handle: 16 units to the left and 14 to the right.
 */
private fun kotvaOsuu(aX: Double, aY: Double, kx: Double, cy: Double): Boolean =
    aX >= kx - 16 && aX <= kx + 14 && aY >= cy - 16 && aY <= cy + 16

/** Raahauksen esikatselu kohdistimen alla. */
@Composable
fun Vedonesikatselu(
    veto: Veto, asettelu: Sivuasettelu, mittakaava: Float,
    aktiivinenRaita: Int = 0,
) {
    val dp = LocalDensity.current.density
    when (veto) {
        is Veto.Kesto -> {
            // If the bar or the lane is no longer in the layout, no preview is drawn.
            val t = asettelu.tahdit.firstOrNull { it.indeksi == veto.valinta.tahti } ?: return
            val kaista = t.kaista(aktiivinenRaita) ?: return
            val ry = kaista.y
            // The width scales the dragged length by the place's own unit. For example, a place 60
            // wide whose event has width 2 gives a unit of 30, so a length of width 3 gives w =
            // 89. An event width of zero falls back to the bar's unit.
            val w = (veto.pituus.leveys * paikanYksikkö(veto.paikka, t) - 1).toFloat()
            Canvas(
                Modifier
                    .offset {
                        // The dashed box starts 11.5 units below the lane top and is 19 tall, so
                        // it spans the lane's middle around cy.
                        IntOffset(((t.x + veto.paikka.x) * mittakaava * dp).toInt(),
                                  ((t.y + ry + 21.0 - 5.5 - 4) * mittakaava * dp).toInt())
                    }
                    .size((w * mittakaava).dp, (19.0 * mittakaava).dp)
            ) {
                drawRoundRect(color = valintaväri,
                    topLeft = Offset.Zero, size = size, cornerRadius = CornerRadius(4f),
                    style = Stroke(width = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 6f))))
            }
            Text(pituudenNimi(veto.pituus),
                modifier = Modifier
                    .offset {
                        // The label is aligned with the place's left edge and sits 22dp above the
                        // lane top.
                        IntOffset(((t.x + veto.paikka.x) * mittakaava * dp).toInt(),
                                  ((t.y + ry) * mittakaava * dp).toInt() - 22.dp.roundToPx())
                    }
                    .background(Color.White.copy(alpha = 0.9f), RoundedCornerShape(50))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        is Veto.Tapahtuma -> {
            // Kupla sävelen värillä, ilman säveltä valkoinen
            val väri = veto.sävel?.sävelnimi?.color ?: Color.White
            Box(Modifier
                .offset {
                    // Shifting by 14dp, half of the 28dp size, centres the bubble on the pointer.
                    IntOffset(veto.sijainti.x.toInt() - 14.dp.roundToPx(),
                              veto.sijainti.y.toInt() - 14.dp.roundToPx())
                }
                .size(28.dp).background(väri, RoundedCornerShape(50)).padding(2.dp))
        }
        is Veto.Soinnunsiirto -> {
            Text(veto.sointu.näyttönimi(sävelkirjaimet()), fontFamily = nuottifontti(), fontWeight = FontWeight.Bold, fontSize = 15.sp,
                color = veto.sointu.pohjasävel.tekstiColor,
                modifier = Modifier
                    .offset {
                        // The chord tag is drawn up and to the left of the pointer rather than
                        // under it.
                        IntOffset(veto.sijainti.x.toInt() - 20.dp.roundToPx(),
                                  veto.sijainti.y.toInt() - 30.dp.roundToPx())
                    }
                    .background(veto.sointu.pohjasävel.color, RoundedCornerShape(4.dp))
                    .padding(horizontal = 10.dp, vertical = 4.dp))
        }
    }
}

/** Pituuden nimi esikatseluun. */
@Composable
fun pituudenNimi(pituus: Pituus): String {
    val kesto = käännä(pituus.kesto.nimi)
    // For a dotted length, the translated name is lowercased and inserted into the dotted string
    // resource; otherwise the name is returned unchanged.
    return if (pituus.pisteellinen) stringResource(Res.string.dotted, kesto.lowercase()) else kesto
}
