package com.jalvatro.figurenoter.sovellus

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.split_point
import lanrotix.sovellus.generated.resources.song_settings
import org.jetbrains.compose.resources.stringResource

/** Kappaleen asetukset -painike; vaihtaa asetuspaneelin auki/kiinni. */
@Composable
private fun asetuksetPainike(asetuksetAuki: MutableState<Boolean>) {
    // The same button opens and closes the panel, and its tint shows whether the panel is open.
    IconButton(onClick = { asetuksetAuki.value = !asetuksetAuki.value }, modifier = Modifier.testTag("editori.kappaleenAsetukset")) {
        Icon(
            Icons.Filled.Tune, contentDescription = stringResource(Res.string.song_settings),
            tint = if (asetuksetAuki.value) MaterialTheme.colorScheme.primary else LocalContentColor.current
        )
    }
}

private fun Midilaite.midilaitteenNimi(): CharSequence = nimi

/** MIDI-painike: avaa MIDI-paneelin vain, jos lisenssi sallii. Lukollinen. */
@Composable
private fun midiPainike(midiAuki: MutableState<Boolean>, midikuvaus: String, midilaitteet: List<Midilaite>) {
    val asiaTunniste = Lukittava.midi
    // Clicking only ever sets midiAuki to true and never back to false. The assignment runs only
    // inside the lambda handed to Lisenssit.vaadi, so the panel opens only if that call invokes it
    // for Lukittava.midi.
    IconButton(
        onClick = { Lisenssit.vaadi(asiaTunniste) { midiAuki.value = true } },
        modifier = Modifier.testTag("editori.midi")
    ) {
        // The tint is gray when no MIDI devices are listed, but the button stays clickable either
        // way.
        Icon(
            Icons.Filled.Piano, contentDescription = midikuvaus,
            tint = if (midilaitteet.isNotEmpty()) MaterialTheme.colorScheme.primary else Color.Gray
        )
    }
}

/** Tekstirivi: "✓ " edessä kun tila on valittuna. */
@Composable
private fun midiTilaTeksti(miditila: Midisyöttötila, kohde: Midisyöttötila, nimi: org.jetbrains.compose.resources.StringResource) {
    Text((if (miditila == kohde) "✓ " else "") + stringResource(nimi))
}

/** Tekstirivi jakopisteen valinnalle. */
@Composable
private fun jakopisteTeksti(jakopiste: Int, piste: Int, nimi: String) {
    // The split point name fills the argument of the split_point string; the check mark shows only
    // when jakopiste equals piste.
    Text((if (jakopiste == piste) "✓ " else "") + stringResource(Res.string.split_point, nimi))
}
