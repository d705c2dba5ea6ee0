/*
 * Shows a score as karaoke rows. The row holding the current bar is slid vertically so its centre
 * sits at mid-screen, and the widest row is centred horizontally. Only that row and two rows on
 * each side are composed, with the neighbours faded. Both offsets are animated, so a row change
 * glides rather than jumps. Taps on the current or adjacent rows map the touch x back to layout
 * units and report a bar index through valitse. A pulsing hint ring and the ball are drawn as
 * canvas layers over the rows.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.soitin.esitys.Koko
import com.jalvatro.figurenoter.soitin.esitys.Pallopiste
import com.jalvatro.figurenoter.soitin.esitys.Pallorytmi
import com.jalvatro.figurenoter.soitin.esitys.Rivinseuranta
import com.jalvatro.figurenoter.sovellus.piirto.Nuotit
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Paperi
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Mitat
import com.jalvatro.figurenoter.ydin.Sivuasettelu

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Shared by the ball fill and the hint ring.
 */
val valintaväri = Paperi.soiReuna

/**
 * Karaoketyylinen rivinäkymä: nykyinen rivi ruudun keskellä, viereiset rivit himmennettyinä. Napautus valitsee tahdin.
 *
 * @param mittakaava nuottien piirron mittakaava.
 */
@Composable
fun KaraokeRivit(
    asettelu: Sivuasettelu,
    mittakaava: Double,
    koko: Koko,
    näyttö: Esitysnäyttö,
    pallo: State<Pallorytmi.Pallo?>,
    kohteet: List<Aikajana.Paikka>,
    tavuilla: Boolean,
    tekstit: Nuottitekstit,
    valitse: (Int) -> Unit,
) {
    val m = mittakaava
    // Falls back to row 0 when no bar is active, so the first row is centred.
    val nykyRivi = näyttö.tahti?.let { Rivinseuranta.rivi(it, asettelu.rivijako) } ?: 0

    // RIVI-siirtymä nestottu siistiksi liikkeeksi.
    val rivinKorkeus = (asettelu.rivit.firstOrNull()?.tahdit?.firstOrNull()?.korkeus
        ?: Mitat.tahtiKorkeus(asettelu.näkymä)) * m
    // Translation that puts the current row's vertical centre at half the screen height. For
    // example, height 800, row y 300 and row height 100 at scale 1 give 400 − 350 = 50. Every row
    // uses the first bar's height.
    val kohdeY = asettelu.rivit.getOrNull(nykyRivi)?.let { koko.korkeus / 2 - (it.y * m + rivinKorkeus / 2) } ?: 0.0
    val rivinSiirtymä by animateFloatAsState(
        targetValue = kohdeY.toFloat(),
        // Nopea lähtö, pehmeä loppu.
        animationSpec = tween(450, easing = FastOutSlowInEasing),
    )

    // Keskitys: pisin RIVI (ei pisin solu) ruudun keskelle.
    val riviLev = asettelu.rivit.maxOfOrNull { rivi ->
        val v = rivi.tahdit.lastOrNull()
        // A row's width is where its last bar ends; an empty row counts as 0.
        if (v == null) 0.0 else v.x + v.leveys
    } ?: 0.0
    // Centres the whole layout, then shifts right by half the width the widest row leaves unused.
    // For example, screen 1000, layout 800 and widest row 600 at scale 1 give 100 + 100 = 200, so
    // the row spans 200..800. The clamp stops a row wider than the layout from pulling left.
    val vasenReuna = ((koko.leveys - asettelu.leveys * m) / 2.0 + ((asettelu.leveys - riviLev) * m / 2.0).coerceAtLeast(0.0))

    // Piirretään vain nykyinen rivi ja riviVara riviä kummaltakin puolelta.
    val riviVara = 2
    // Clamped to valid indices; empty when there are no rows, so nothing is composed.
    val näkyväRiviAlue = if (asettelu.rivit.isEmpty()) IntRange.EMPTY
        else (nykyRivi - riviVara).coerceAtLeast(0)..(nykyRivi + riviVara).coerceAtMost(asettelu.rivit.size - 1)

    Box(Modifier.fillMaxSize().clipToBounds()) {
        // Unbounded wrapContentSize lets the layout keep its full scaled size even when it is
        // larger than the screen, and the outer clip hides the overflow. The translations are
        // multiplied by density because graphicsLayer works in pixels.
        Box(
            Modifier
                .graphicsLayer { translationX = (vasenReuna * density).toFloat(); translationY = rivinSiirtymä * density }
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .size((asettelu.leveys * m).dp, (asettelu.korkeus * m).dp),
        ) {
            for (rivi in näkyväRiviAlue) {
                // Keying by row index keeps each row's fade animation attached to that row as the
                // visible range shifts.
                key(rivi) {
                    val onNykyinen = rivi == nykyRivi
                    // Rows two away are still composed at alpha 0, so they fade in and out over
                    // 450 ms instead of popping.
                    val lapinakyvyys by animateFloatAsState(
                        targetValue = when {
                            onNykyinen -> 1f
                            abs(rivi - nykyRivi) == 1 -> 0.35f
                            else -> 0f
                        },
                        animationSpec = tween(450),
                    )
                    val riviAsettelu = asettelu.rivit[rivi]
                    // Each row is drawn on its own, offset down to its layout y in pixels.
                    Nuotit(
                        asettelu = asettelu,
                        tekstit = tekstit,
                        mittakaava = m.toFloat(),
                        // Soivan tahdin numero (yhdestä alkaen) vain nykyisellä rivillä.
                        soivaTahti = if (onNykyinen) näyttö.soiva?.let { it.tahti + 1 } else null,
                        soivaPaikka = if (onNykyinen) näyttö.soiva?.let { SoivaPaikka(it.tahti, it.indeksi) } else null,
                        rivit = rivi..rivi,
                        modifier = Modifier
                            .offset { IntOffset(0, (riviAsettelu.y * m * density).roundToInt()) }
                            .graphicsLayer { alpha = lapinakyvyys }
                            // Napautus valitsee tahdin vain nykyisellä ja viereisillä riveillä (kauemmat ovat näkymättömiä).
                            .pointerInput(asettelu, rivi, m, nykyRivi) {
                                // The pointerInput keys restart the detector when the row, scale
                                // or layout changes. The closure captures nykyRivi, so without the
                                // keys it would test a stale row.
                                detectTapGestures { kosketus ->
                                    if (abs(rivi - nykyRivi) <= 1) {
                                        // Touch x is in pixels; dividing by density and scale
                                        // gives layout units. The last bar starting at or before
                                        // that point wins, and a tap left of every bar picks the
                                        // first. For example, bars at x 0, 120 and 240 with a tap
                                        // at 150 pick the bar at 120.
                                        val vasenX = kosketus.x / density / m
                                        (riviAsettelu.tahdit.lastOrNull { it.x <= vasenX } ?: riviAsettelu.tahdit.firstOrNull())
                                            ?.let { valitse(it.indeksi) }
                                    }
                                }
                            },
                    )
                }
            }
            if (näyttö.vihje) Vihjekerros(asettelu, m, pallo, kohteet, tavuilla)
            // Drawn after the hint so the ball sits on top.
            Pallokerros(asettelu, m, pallo, kohteet, tavuilla)
        }
    }
}

/** Pallo, joka hyppää lähtökohdasta kohteeseen valintavärillä. */
@Composable
private fun Pallokerros(asettelu: Sivuasettelu, m: Double, pallo: State<Pallorytmi.Pallo?>, kohteet: List<Aikajana.Paikka>, tavuilla: Boolean) {
    Canvas(Modifier.fillMaxSize()) {
        // Reading the state inside the draw block means ball movement only redraws the canvas. A
        // missing ball, an out-of-range index or an unplaceable position draws nothing.
        val p = pallo.value ?: return@Canvas
        val lähtö = kohteet.getOrNull(p.lähtö) ?: return@Canvas
        val kohde = kohteet.getOrNull(p.kohde) ?: return@Canvas
        val xy = Pallopiste.sijainti(lähtö, kohde, p.vaihe, asettelu, tavuilla) ?: return@Canvas
        // Converts layout units to pixels.
        val k = (m * density).toFloat()
        val keskipiste = Offset(xy.x.toFloat() * k, xy.y.toFloat() * k)
        val r = (Pallopiste.halkaisija / 2).toFloat() * k
        // The shadow is 8% larger and two layout units lower, and the fill and edge paint over it.
        drawCircle(Color.Black.copy(alpha = 0.18f), r * 1.08f, keskipiste + Offset(0f, 2f * k)) // varjo
        drawCircle(valintaväri, r, keskipiste)
        drawCircle(Color.White, r, keskipiste, style = Stroke(2f * k)) // valkoinen reuna
    }
}

/** ESIKATSELU: lähtöruudun ympärillä sykkivä rengas. */
@Composable
private fun Vihjekerros(asettelu: Sivuasettelu, m: Double, pallo: State<Pallorytmi.Pallo?>, kohteet: List<Aikajana.Paikka>, tavuilla: Boolean) {
    // Swings the ring scale between 0.85 and 1.1, reversing every 900 ms.
    val vaihe by rememberInfiniteTransition().animateFloat(
        initialValue = 0.85f, targetValue = 1.1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
    )
    Canvas(Modifier.fillMaxSize()) {
        val p = pallo.value ?: return@Canvas
        // The ring marks the ball's starting point, not its target.
        val kohde = kohteet.getOrNull(p.lähtö) ?: return@Canvas
        val keskipiste = Pallopiste.keskipiste(kohde, asettelu, tavuilla) ?: return@Canvas
        val k = (m * density).toFloat()
        // The radius scales with the pulse; for example, pulse 1.1 at k 2 gives 20.4 × 2 × 1.1 ≈
        // 44.9 px.
        drawCircle(
            color = valintaväri.copy(alpha = if (vaihe > 1f) 0.35f else 0.9f), // laajentuessa haaleampi
            radius = 20.4f * k * vaihe,
            center = Offset(keskipiste.x.toFloat() * k, keskipiste.y.toFloat() * k),
            style = Stroke(3f * k),
        )
    }
}
