/*
 * Provides a line-break editing overlay and its control panel for a Compose editor. Rivijakokerros
 * draws a box over each entry of asettelu.tahdit and handles pointer gestures on them. A tap
 * toggles that entry's line break through editori.muuta. A vertical drag moves the entry across
 * rows one step at a time with siirräRiville, passes each intermediate piece to editori.korvaa and
 * finally records the drag with kirjaaVeto from the piece held at press time. nykyisetRivit
 * supplies the row grouping each step needs, and Rivijakopaneeli offers clearing of line breaks
 * and leaving the mode.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Mitat
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Tahtiasettelu
import com.jalvatro.figurenoter.ydin.onOmaRivijako
import com.jalvatro.figurenoter.ydin.poistaRivinvaihdot
import com.jalvatro.figurenoter.ydin.siirräRiville
import com.jalvatro.figurenoter.ydin.vaihdaRivinvaihto

import kotlin.math.hypot
import kotlin.math.roundToInt

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.clear_line_breaks
import lanrotix.sovellus.generated.resources.done
import lanrotix.sovellus.generated.resources.line_breaks
import lanrotix.sovellus.generated.resources.line_breaks_hint

import org.jetbrains.compose.resources.stringResource

@Composable
internal fun Rivijakokerros(
    editori: Editori,
    asettelu: Sivuasettelu,
    mittakaava: Float,
) {
    // Pixels per dp; a layout value becomes pixels as value * mittakaava * dp.
    val dp = LocalDensity.current.density
    // The pointerInput coroutine is keyed only on mittakaava, so it reads the latest asettelu
    // through this state instead of restarting on every layout change.
    val nykyinen by rememberUpdatedState(asettelu)
    // Index of the entry being dragged, or null; the Canvas reads it to draw that entry's box
    // stronger.
    var raahattava by remember { mutableStateOf<Int?>(null) }
    val tahtiasettelu = asettelu.tahdit.firstOrNull()
    // Row height in pixels for turning drag distance into row steps: the first entry's korkeus, or
    // Mitat.tahtiKorkeus for the view when there are none, plus 12 layout units. Example: korkeus
    // 60, mittakaava 1.5, density 2 gives 72 * 1.5 * 2 = 216 px.
    val tahtiKorkeusPx by rememberUpdatedState(
        ((tahtiasettelu?.korkeus ?: Mitat.tahtiKorkeus(asettelu.näkymä)) + 12) * mittakaava * dp)
    Box(
        modifier = Modifier
            .size((asettelu.leveys * mittakaava).dp, (asettelu.korkeus * mittakaava).dp)
            .pointerInput(mittakaava) {
                awaitEachGesture {
                    // requireUnconsumed = false lets the press be seen even when another handler
                    // has already consumed it.
                    val alas = awaitFirstDown(requireUnconsumed = false)
                    // Converts pixels back to layout units and returns the first box containing
                    // the point; right and bottom edges are excluded.
                    fun kohtaTahti(kohta: Offset): Tahtiasettelu? =
                        nykyinen.tahdit.firstOrNull { t ->
                            val x = kohta.x / (mittakaava * dp)
                            val y = kohta.y / (mittakaava * dp)
                            x >= t.x && x < t.x + t.leveys && y >= t.y && y < t.y + t.korkeus
                        }
                    // A press outside every box is left unconsumed and ends this gesture.
                    val kohdattu = kohtaTahti(alas.position) ?: return@awaitEachGesture
                    alas.consume()
                    val indeksi = kohdattu.indeksi
                    // alkukappale is kept for the single record made at the end; kappale is the
                    // working piece between steps and siirrytty counts rows already moved.
                    val alkukappale = editori.kappale
                    var kappale = alkukappale
                    var siirrytty = 0
                    var vedetty = false
                    while (true) {
                        val tapahtuma = awaitPointerEvent()
                        // The gesture ends when an event has no change for the pressed pointer or
                        // that pointer is released.
                        val osoitin = tapahtuma.changes.firstOrNull { it.id == alas.id } ?: break
                        if (!osoitin.pressed) break
                        osoitin.consume()
                        val siirto = osoitin.position - alas.position
                        // Until the pointer moves 6 dp from the press, movement is ignored and the
                        // gesture still counts as a tap.
                        if (!vedetty && hypot(siirto.x, siirto.y) < 6 * dp)
                            continue
                        vedetty = true
                        raahattava = indeksi
                        // Rounds the drag by row height: with 216 px rows, 330 px down gives 1.53
                        // → 2, and 100 px up gives −0.46 → 0.
                        val tavoite = (siirto.y / tahtiKorkeusPx.toFloat()).roundToInt()
                        // Moves one row per step so each step is computed from the newest kappale
                        // and its rows.
                        while (siirrytty != tavoite) {
                            val askel = if (tavoite > siirrytty) 1 else -1
                            val uusi = kappale.siirräRiville(
                                indeksi,
                                askel,
                                nykyisetRivit(kappale, nykyinen.rivijako),
                            )
                            // If a step changes no rivinvaihto flag, the loop stops without
                            // counting it, so later pointer events try the step again.
                            if (uusi.tahdit.map { it.rivinvaihto } ==
                                kappale.tahdit.map { it.rivinvaihto }
                            ) break
                            kappale = uusi
                            siirrytty += askel
                            // Each step is applied at once so the layout follows the pointer;
                            // nykyinen then updates through rememberUpdatedState.
                            editori.korvaa(kappale)
                        }
                    }
                    // A drag calls kirjaaVeto even when no step succeeded.
                    if (!vedetty) {
                        editori.muuta { it.vaihdaRivinvaihto(indeksi) }
                    } else {
                        editori.kirjaaVeto(alkukappale)
                    }
                    // Clears the highlight after every gesture, whether it ended by release or by
                    // a missing pointer change.
                    raahattava = null
                }
            },
    ) {
        Canvas(Modifier.size((asettelu.leveys * mittakaava).dp, (asettelu.korkeus * mittakaava).dp)) {
            // Scales layout units to pixels so every drawing call below uses layout coordinates.
            withTransform({ scale(mittakaava * dp, mittakaava * dp, Offset.Zero) }) {
                asettelu.tahdit.forEach { t ->
                    val nosto = raahattava == t.indeksi
                    // The box is inset by 1 unit on each side; its alpha is higher while the entry
                    // is dragged.
                    drawRoundRect(
                        color = valintaväri.copy(alpha = if (nosto) 0.22f else 0.08f),
                        topLeft = Offset(t.x.toFloat() + 1, t.y.toFloat() + 1),
                        size = Size(t.leveys.toFloat() - 2, t.korkeus.toFloat() - 2),
                        cornerRadius = CornerRadius(4f),
                    )
                    drawRoundRect(
                        color = valintaväri.copy(alpha = if (nosto) 0.9f else 0.4f),
                        topLeft = Offset(t.x.toFloat() + 1, t.y.toFloat() + 1),
                        size = Size(t.leveys.toFloat() - 2, t.korkeus.toFloat() - 2),
                        cornerRadius = CornerRadius(4f),
                        style = Stroke(width = (if (nosto) 2.5f else 1.5f) / mittakaava),
                    )
                    val keskiX = (t.x + t.leveys - 8).toFloat()
                    repeat(3) { rivi ->
                        val y = (t.y + 8 + rivi * 4).toFloat()
                        drawLine(
                            color = valintaväri,
                            start = Offset(keskiX - 12, y),
                            end = Offset(keskiX, y),
                            strokeWidth = 2f / mittakaava,
                        )
                    }
                    // Reads the flag from editori.kappale rather than asettelu; getOrNull skips
                    // layout entries the piece lacks.
                    if (editori.kappale.tahdit.getOrNull(t.indeksi)?.rivinvaihto == true) {
                        drawRoundRect(
                            color = valintaväri,
                            topLeft = Offset(keskiX - 14, (t.y + t.korkeus - 22).toFloat()),
                            size = Size(16f, 14f),
                            cornerRadius = CornerRadius(3f),
                        )
                    }
                }
            }
        }
    }
}

// Tahtien indeksit riveittäin: omasta rivijaosta merkityt rivinvaihdot, muuten asettelun rivijako.
private fun nykyisetRivit(kappale: Kappale, rivijako: List<List<Int>>): List<List<Int>> {
    // Starts with one empty row; the final filter turns a piece with no entries into an empty
    // list.
    val rivit = mutableListOf(mutableListOf<Int>())
    val oma = kappale.onOmaRivijako
    kappale.tahdit.forEachIndexed { indeksi, t ->
        rivit.last().add(indeksi)
        // With onOmaRivijako a row ends at an entry whose rivinvaihto is true; otherwise it ends
        // where the index is the last in its rivijako row, and an index missing from rivijako
        // never ends a row.
        val loppuu = if (oma) t.rivinvaihto == true else rivijako.firstOrNull { indeksi in it }?.lastOrNull() == indeksi
        // No row is opened after the last entry. Example: four entries with only index 1 flagged
        // give [[0, 1], [2, 3]].
        if (loppuu && indeksi < kappale.tahdit.size - 1) rivit.add(mutableListOf())
    }
    return rivit.filter { it.isNotEmpty() }
}

@Composable
internal fun Rivijakopaneeli(editori: Editori) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(paneelinTausta)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.ViewWeek,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(Res.string.line_breaks), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(Res.string.line_breaks_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Enabled only while the piece has its own line breaks; clearing goes through
        // editori.muuta.
        OutlinedButton(
            onClick = { editori.muuta { it.poistaRivinvaihdot() } },
            enabled = editori.kappale.onOmaRivijako,
        ) { Text(stringResource(Res.string.clear_line_breaks)) }
        // Leaves the mode by copying tila with rivijakotila false; the test tag lets UI tests find
        // this button.
        Button(
            onClick = { editori.tila = editori.tila.copy(rivijakotila = false) },
            modifier = Modifier.testTag("rivijako.valmis"),
        ) { Text(stringResource(Res.string.done)) }
    }
}
