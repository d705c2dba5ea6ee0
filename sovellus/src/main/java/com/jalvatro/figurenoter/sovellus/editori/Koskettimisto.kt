/*
 * Draws a playable piano keyboard in Compose and turns touches into MIDI note numbers.
 * Koskettimisto builds one white key per note name per octave. It hit-tests each new pointer with
 * koskettimenMidi, records the key in a state map keyed by pointer and reports it through the
 * callback, and piirräKoskettimisto then redraws from the set of held notes. Black keys are never
 * listed separately: one sits after each white key whose note name is in mustaJälkeen, and its
 * MIDI number is that white key's number plus one, a rule that both drawing and hit-testing rely
 * on.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.sovellus.piirto.color
import com.jalvatro.figurenoter.sovellus.piirto.muotopolku
import com.jalvatro.figurenoter.sovellus.piirto.piirräMuoto
import com.jalvatro.figurenoter.ydin.Korkeus
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.midi
import com.jalvatro.figurenoter.ydin.muoto

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.keyboard

import org.jetbrains.compose.resources.stringResource

/**
 * Note names followed by a black key; drawing and hit-testing both read this set, so they agree on
 * where black keys are.
 */
private val mustaJälkeen = setOf(Sävelnimi.c, Sävelnimi.d, Sävelnimi.f, Sävelnimi.g, Sävelnimi.a)

/**
 * Koskettimisto yhdelle tai useammalle oktaaville. Yksi [Canvas] piirtää kaikki näppäimet; jokaista
 * sormea seurataan omalla `pointerId`:llään ja jokainen painallus ilmoitetaan [painettu]-kutsulla.
 */
@Composable
fun Koskettimisto(
    oktaavit: List<Oktaavi>,
    korkeus: Dp = 120.dp,
    painettu: (midi: Int) -> Unit,
) {
    // Osoitin (sormenpää/hiiri) → soitettava midi; piirtoa varten yhdiste näppäimiä eri sormista.
    val alhaalla = remember { mutableStateMapOf<PointerId, Int>() }
    // Built with the same formula as in piirräKoskettimisto, so index i here is the i-th white key
    // as drawn.
    val valkoiset = oktaavit.flatMap { o ->
        Sävelnimi.entries.map { s -> Triple(s, o, Korkeus(s, o).midi) }
    }
    val kuvaus = stringResource(Res.string.keyboard)
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(korkeus).semantics { contentDescription = kuvaus },
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(korkeus)
                .pointerInput(oktaavit) {
                    // A gesture runs from the first finger down until every pointer is lifted;
                    // keying pointerInput on oktaavit restarts this handler, and with it the
                    // captured key list, when the octaves change.
                    awaitEachGesture {
                        fun alas(id: PointerId, p: Offset) = kosketin(alhaalla, id, p, valkoiset, size.width.toFloat(), size.height.toFloat(), painettu)
                        // requireUnconsumed = false lets the keyboard react even if another
                        // handler already consumed the down event.
                        val eka = awaitFirstDown(requireUnconsumed = false)
                        alas(eka.id, eka.position)
                        do {
                            val tapahtuma = awaitPointerEvent()
                            for (kosketus in tapahtuma.changes) {
                                // Only a fresh press looks up a key, so a sliding finger keeps the
                                // note it started on until it is lifted.
                                if (kosketus.pressed && !kosketus.previousPressed) alas(kosketus.id, kosketus.position)
                                if (!kosketus.pressed) alhaalla.remove(kosketus.id) // nosto (irtikoskettaminen)
                                kosketus.consume()
                            }
                        } while (tapahtuma.changes.any { it.pressed })
                        // Empties the map once no pointer is pressed, so no key stays highlighted.
                        alhaalla.clear()
                    }
                },
        ) { piirräKoskettimisto(oktaavit, alhaalla.values.toSet()) }
    }
}

// Merkitsee osoittimen painaman koskettimen alhaalla olevaksi ja ilmoittaa sen.
private fun kosketin(
    alhaalla: MutableMap<PointerId, Int>,
    id: PointerId,
    p: Offset,
    valkoiset: List<Triple<Sävelnimi, Oktaavi, Int>>,
    leveysPx: Float,
    korkeusPx: Float,
    painettu: (Int) -> Unit,
) {
    // Null only when there are no white keys, and then nothing is recorded or reported.
    val midi = koskettimenMidi(p, valkoiset, leveysPx, korkeusPx) ?: return
    // Writing to the state map triggers a redraw, since the Canvas reads its values.
    alhaalla[id] = midi
    painettu(midi)
}

/**
 * With the default empty set, no key is shaded.
 */
fun DrawScope.piirräKoskettimisto(oktaavit: List<Oktaavi>, painetut: Set<Int> = emptySet()) {
    val valkoiset = oktaavit.flatMap { o ->
        Sävelnimi.entries.map { s -> Triple(s, o, Korkeus(s, o).midi) }
    }
    val n = valkoiset.size
    if (n == 0) return
    val nLevyys = size.width / n
    val korkeus = size.height
    // Black keys are 0.6 of a white key wide and 0.58 of the height; koskettimenMidi uses the same
    // 0.58 and half of 0.6 (0.3) for its hit zones.
    val mustaLevyys = nLevyys * 0.6f
    val mustaKorkeus = korkeus * 0.58f

    valkoiset.forEachIndexed { i, (sue, o, midi) ->
        val vasemmalta = i * nLevyys
        val painettu = midi in painetut
        drawRoundRect(
            color = if (painettu) Color(0xFFDDDDDD) else Color.White,
            topLeft = Offset(vasemmalta + 1, 0f),
            size = Size(nLevyys - 2, korkeus),
            cornerRadius = CornerRadius(6f),
        )
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.35f),
            topLeft = Offset(vasemmalta + 1, 0f),
            size = Size(nLevyys - 2, korkeus),
            cornerRadius = CornerRadius(6f),
            style = Stroke(width = 1f),
        )
        // The octave marker's side is 62% of the key width, capped at 30 dp, and it is centred 8
        // dp above the bottom edge.
        val sivu = minOf(nLevyys * 0.62f, 30.dp.toPx())
        val keskus = Offset(vasemmalta + nLevyys / 2, korkeus - 8.dp.toPx() - sivu / 2)
        piirräMuoto(o.muoto, muotopolku(o.muoto, keskus, sivu * 0.9f), sue.color, sivu, sivu * 0.18f)
    }

    // Mustat koskettimet piirretään valkoisten jälkeen, jotta ne tulevat niiden päälle.
    valkoiset.forEachIndexed { i, (sue, _, midi) ->
        if (sue in mustaJälkeen && i < n - 1) {
            // Each black key is centred on the boundary between white keys i and i + 1, and the i
            // < n - 1 test leaves the last white key without one.
            val keskiX = (i + 1) * nLevyys
            val vasemmalta = keskiX - mustaLevyys / 2
            drawRoundRect(
                color = if ((midi + 1) in painetut) Color(0xFF555555) else Color.Black,
                topLeft = Offset(vasemmalta, 0f),
                size = Size(mustaLevyys, mustaKorkeus),
                cornerRadius = CornerRadius(4f),
            )
        }
    }
}

/** Palauttaa kohdan [p] koskettimen midin: ylemmällä alueella tarkistetaan ensin mustat koskettimet, muuten valkoinen. */
private fun koskettimenMidi(
    p: Offset,
    valkoiset: List<Triple<Sävelnimi, Oktaavi, Int>>,
    leveysPx: Float,
    korkeusPx: Float,
): Int? {
    val n = valkoiset.size
    if (n == 0) return null
    // Example: with a width of 700 px and 14 white keys, nLevyys is 50. x = 140 gives i = 2 and
    // lies 10 px left of the boundary at 150, within 15, so the right-hand check hits. x = 155
    // gives i = 3 and lies 5 px past 150, so the left-hand check returns the same black key
    // through key 2.
    val nLevyys = leveysPx / n
    // The clamp keeps a touch at the far edges inside the list.
    val i = (p.x / nLevyys).toInt().coerceIn(0, n - 1)
    // Mustat koskettimet ovat ylemmällä alueella; ne tarkistetaan ennen valkoista.
    if (p.y < korkeusPx * 0.58f) {
        // oikeanpuoleinen musta
        if (p.x - (i + 1) * nLevyys > -nLevyys * 0.3f && valkoiset[i].first in mustaJälkeen) return valkoiset[i].third + 1
        // vasemmanpuoleinen musta: edellisen valkoisen jälkeinen musta
        if (p.x - i * nLevyys < nLevyys * 0.3f && i > 0 && valkoiset[i - 1].first in mustaJälkeen) return valkoiset[i - 1].third + 1
    }
    // Below the black-key band, or outside both 30% margins, the touch plays white key i.
    return valkoiset[i].third
}
