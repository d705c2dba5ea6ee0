/*
 * Shows a one-line warning row for one measure of the edited track, built from the measure's name
 * and the text kestoselitys returns for it. The measure comes from the selection first, then from
 * the cursor passed through rajattu. Nothing is drawn when the track is empty, neither source
 * gives a measure, or kestoselitys returns null.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.sovellus.käännä
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.kestoselitys
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.tahdinNimi
import com.jalvatro.figurenoter.ydin.rajattu
import com.jalvatro.figurenoter.ydin.raitana

/**
 * Kestovirheen varoitus: näyttää tahdin nimen ja sen kestoselityksen
 * varoituskuvakkeen kanssa.
 */
@Composable
fun Kestohuomautus(kappale: Kappale, tila: Muokkaustila) {
    // tila.raita picks which track of the piece is checked.
    val raita = kappale.raitana(tila.raita)
    // With no measures there is nothing to describe.
    if (raita.tahdit.isEmpty()) return
    // tahti: valitun kohteen tahti tai kohdistimen tahti — muuten ei näytetä mitään
    val idx = tila.valittu?.tahti ?: tila.kohdistin?.let { raita.rajattu(it).tahti }
        ?: return
    // A null explanation means the measure needs no warning.
    val selitys = raita.kestoselitys(idx) ?: return
    // Both parts are passed through käännä before joining, giving "name: explanation".
    val teksti = "${käännä(raita.tahdinNimi(idx))}: ${käännä(selitys)}"
    // A polite live region makes screen readers announce the merged text when it changes.
    Row(
        modifier = Modifier.fillMaxWidth().testTag("editori.kestohuomautus")
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the text beside it carries the message.
        Icon(
            Icons.Filled.Warning,
            contentDescription = null,
            tint = Color(0xFFFF9500),
        )
        Text(teksti, style = MaterialTheme.typography.bodyMedium)
    }
}
