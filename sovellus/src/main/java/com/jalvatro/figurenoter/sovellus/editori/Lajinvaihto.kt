/*
 * Shows a short pill-shaped notice when the song's Kappalelaji changes, then hides it again. A
 * LaunchedEffect keyed on the kind compares it with remembered state, records the new kind and
 * sets a visibility flag around a four-second delay. AnimatedVisibility animates that flag, and
 * the content reads the recorded kind to choose its message and, for kuvionuotti only, an undo
 * hint.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.ydin.Kappalelaji

import kotlinx.coroutines.delay

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.song_is_now_chord_sheet
import lanrotix.sovellus.generated.resources.song_is_now_figurenotes
import lanrotix.sovellus.generated.resources.undo_restores_chord_sheet

import org.jetbrains.compose.resources.stringResource

/**
 * Lyhyt info-ilmoitus lajinvaihdosta. Näkyy [Kappalelaji] -arvon muuttuessa
 * ja haipuu ~4 s viiveen jälkeen.
 */
@Composable
internal fun Lajinvaihtoilmoitus(laji: Kappalelaji, modifier: Modifier = Modifier) {
    // Kun laji muuttuu, ilmoitus kertoo uuden tilan ja haipuu itsekseen.
    var edellinen by remember { mutableStateOf(laji) }
    // edellinen starts equal to the first laji, so the first composition shows nothing, and
    // näytetty is the kind the message is built from. Both live only while this call stays in
    // composition, so leaving and re-entering resets them and again shows nothing at first.
    var näytetty by remember { mutableStateOf(laji) }
    var näkyvissä by remember { mutableStateOf(false) }
    // Keyed on laji, so a new kind cancels any running effect and starts a fresh one. A hide still
    // pending from an earlier change is dropped and the four seconds start over: two changes one
    // second apart keep the notice up until five seconds after the first.
    LaunchedEffect(laji) {
        // Skips the initial run, where laji still equals the remembered value.
        if (laji == edellinen) return@LaunchedEffect
        edellinen = laji
        näytetty = laji
        näkyvissä = true
        // The flag turns false only if this coroutine survives the whole delay without being
        // cancelled by another change.
        delay(4_000)
        näkyvissä = false
    }
    // Enters by sliding down from one full own height above its place while fading in, and leaves
    // with a fade only.
    AnimatedVisibility(
        visible = näkyvissä,
        modifier = modifier,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = fadeOut(),
    ) {
        // RoundedCornerShape(50) rounds each corner by 50 percent of the smaller side, which gives
        // fully round ends.
        Surface(
            // merged-descendants tekee ilmoituksesta yhden selailun pysähdyspisteen;
            // `liveRegion: Polite` ilmoittaa sen ilmestymisen puheavustimelle.
            modifier = Modifier
                .testTag("editori.lajinvaihto")
                .semantics(
                    mergeDescendants = true,
                ) { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(50),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    // Kertoo uuden tilan.
                    text = stringResource(
                        if (näytetty == Kappalelaji.kuvionuotti)
                            Res.string.song_is_now_figurenotes
                        else Res.string.song_is_now_chord_sheet,
                    ),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The undo hint appears only after a switch to kuvionuotti. Any other kind shows
                // just the single chord-sheet line.
                if (näytetty == Kappalelaji.kuvionuotti) {
                    Text(
                        // Vihje: undo palauttaa sointulomakkeen.
                        text = stringResource(Res.string.undo_restores_chord_sheet),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
