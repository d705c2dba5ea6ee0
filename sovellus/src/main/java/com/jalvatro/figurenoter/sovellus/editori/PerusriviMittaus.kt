/*
 * Lays out exactly three children, accidental, notes and setting, on one row when they fit, and
 * otherwise moves the setting to its own full-width second row. Fit is judged from the
 * accidental's measured width and the other two children's maximum intrinsic widths with 12 dp
 * gaps, leaving out the setting's gap when its intrinsic width is 0. Within a row, each child is
 * centred vertically.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

internal object PerusriviMittaus : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Needs at least three children; fewer throws when indexed.
        val etumerkki = measurables[0]; val sävel = measurables[1]; val asetus = measurables[2]
        val väli = 12.dp.roundToPx(); val riviväli = 8.dp.roundToPx()
        val maxLeveys = constraints.maxWidth
        val vapaa = constraints.copy(minWidth = 0, minHeight = 0)   // yhtenäinen rajoitin kaikille osille
        val p = etumerkki.measure(vapaa)
        val sävelenLeveys = sävel.maxIntrinsicWidth(Constraints.Infinity)
        val asetuksenLeveys = asetus.maxIntrinsicWidth(Constraints.Infinity)
        // An unbounded width always counts as fitting. Example: p 40, väli 12, sävelenLeveys 100,
        // asetuksenLeveys 30 needs 194 px.
        val okKapeana = maxLeveys == Constraints.Infinity ||
                p.width + väli + sävelenLeveys + (if (asetuksenLeveys > 0) väli + asetuksenLeveys else 0) <= maxLeveys
        if (okKapeana) {
            // Kaikki mahtuvat samalle riville: etumerkki | sävelet | asetus.
            val pv = sävel.measure(vapaa.copy(maxWidth = max(0, maxLeveys - p.width - väli)))
            // The setting gets what is left after both gaps, clamped at 0, e.g. max 300, p 40, pv
            // 100 leaves 136.
            val pa = asetus.measure(vapaa.copy(maxWidth = max(0, maxLeveys - p.width - pv.width - 2 * väli)))
            val korkeus = max(p.height, max(pv.height, pa.height))
            // Unbounded width reports the sum of the parts; bounded width always fills the
            // maximum.
            val leveys = if (maxLeveys == Constraints.Infinity) p.width + pv.width + pa.width + 2 * väli else maxLeveys
            return layout(leveys, korkeus) {
                p.place(0, (korkeus - p.height) / 2)
                pv.place(p.width + väli, (korkeus - pv.height) / 2)
                pa.place(p.width + väli + pv.width + väli, (korkeus - pa.height) / 2)
            }
        }
        // Muuten etumerkki ja sävelet ensimmäisellä rivillä, asetus omalla rivillään
        // vasemmasta reunasta koko leveydeltä.
        val pv = sävel.measure(vapaa.copy(maxWidth = max(0, maxLeveys - p.width - väli)))
        val pa = asetus.measure(vapaa.copy(maxWidth = maxLeveys))
        val ensimmäinenRivi = max(p.height, pv.height)
        // The 8 dp row gap is added only when the setting has height, so an empty setting leaves a
        // single row.
        val korkeus = ensimmäinenRivi + if (pa.height > 0) riviväli + pa.height else 0
        return layout(maxLeveys, korkeus) {
            p.place(0, (ensimmäinenRivi - p.height) / 2)
            pv.place(p.width + väli, (ensimmäinenRivi - pv.height) / 2)
            pa.place(0, ensimmäinenRivi + riviväli)
        }
    }
}
