/*
 * Resolves a string resource and shows it as small, centred, full-width text on the panel colour,
 * so the hint reads as part of the panel.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Maltillinen informaatiovihje pienellä tekstillä paneelin taustaa vasten, ei modaali eikä dialogi.
 */
@Composable
fun Ensikäyttövihje(teksti: StringResource) {
    // Background comes before padding, so the panel colour also fills the padded area. There is no
    // bottom padding. UI tests can find the hint by the tag "editori.vihje".
    Text(
        text = stringResource(teksti),
        modifier = Modifier
            .fillMaxWidth()
            .background(paneelinTausta)
            .padding(start = 16.dp, top = 6.dp, end = 16.dp)
            .testTag("editori.vihje"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}
