package com.jalvatro.figurenoter.sovellus

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Transponointi
import com.jalvatro.figurenoter.sovellus.editori.midiViesti
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Syötevirhe
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.perform
import lanrotix.sovellus.generated.resources.play
import lanrotix.sovellus.generated.resources.songs
import lanrotix.sovellus.generated.resources.stop
import lanrotix.sovellus.generated.resources.untitled_song
import org.jetbrains.compose.resources.stringResource

// Starts the MIDI keyboard, tracks its devices and forwards incoming messages to the editor
// when the MIDI feature is licensed.
private fun DisposableEffectScope.kuunteleMidia(
    todellisetMidilaitteet: MutableState<List<Midilaite>>,
    editori: Editori
): DisposableEffectResult {
    // The change callback is set before starting so device changes during startup are not missed;
    // the list is then read once after start.
    Midi.kosketin.laitteetMuuttuivat = { todellisetMidilaitteet.value = it }
    Midi.kosketin.käynnistä()
    todellisetMidilaitteet.value = Midi.kosketin.laitteet
    // The license is checked on every message, not once at start, so messages arriving while MIDI
    // is not allowed are dropped.
    Midi.kosketin.vastaanottaja = {
        if (Lisenssit.sallii(Lukittava.midi)) {
            editori.midiViesti(it)
        }
    }
    return onDispose {
        Midi.kosketin.pysäytä()
    }
}

private fun DisposableEffectScope.editorinSulkeminen(editori: Editori): DisposableEffectResult =
    onDispose {
        // Leaving the editor always saves the song.
        editori.tallenna()
    }

// Scales the zoom level by the pinch gesture's zoom change; pan and rotation are ignored.
private fun nipistyksenMuutos(nipistys: MutableFloatState): (Float, Offset, Float) -> Unit =
    { muutos, _, _ ->
        nipistys.floatValue = nipistys.floatValue * muutos
    }

private fun transponoi(editori: Editori, transponointivirhe: MutableState<Boolean>, suunta: Int) {
    // A failed transposition only sets the error flag; nothing here clears it.
    if (!Transponointi.transponoi(editori, suunta)) {
        transponointivirhe.value = true
    }
}

// Replaces the edited song with the imported one and opens the notes when the import was uncertain.
private fun tuoTiedosto(
    raidanOletusnimi: (Int) -> String,
    rummunNimi: (Int) -> String,
    editori: Editori,
    huomautuksetAuki: MutableState<Boolean>,
    tuontivirhe: MutableState<Syötevirhe?>,
    tiedosto: ValittuTiedosto
) {
    try {
        val tuotu = tiedosto.tuoKappaleeksi(raidanOletusnimi, rummunNimi)
        editori.muuta { tuotu }
        // The state is rebuilt after the song is replaced so it matches the imported song, not the
        // previous one.
        editori.tila = Editori.aloitustila(tuotu)
        huomautuksetAuki.value = tuotu.epävarmuudet.isNotEmpty()
    } catch (e: Syötevirhe) {
        // The import throws before the editor is changed, so on failure the current song and state
        // stay as they were.
        tuontivirhe.value = e
    }
}

private fun DisposableEffectScope.toistonLopetus(toisto: MutableState<Toisto?>): DisposableEffectResult =
    onDispose {
        // Does nothing when no playback is running.
        toisto.value?.pysäytä()
    }

@Composable
private fun kappaleOtsikko(kappale: Kappale) {
    // An empty name shows the untitled placeholder.
    val nimi = kappale.nimi.ifEmpty { stringResource(Res.string.untitled_song) }
    Text(nimi)
}

@Composable
private fun tallennusVihje(editori: Editori, sulje: () -> Unit) {
    Vihje(stringResource(Res.string.songs)) {
        IconButton(onClick = {
            editori.tallenna()
            sulje()
        }) { }
    }
}

@Composable
private fun esitysNappi(
    esitettava: Kappale,
    editori: Editori,
    toisto: MutableState<Toisto?>,
    soiva: MutableState<SoivaPaikka?>,
    esitys: MutableState<Pair<Kappale, Int>?>
) {
    TextButton(
        onClick = {
            Lisenssit.vaadi(Lukittava.esitys) {
                // Any running playback is stopped first so it does not keep sounding behind the
                // performance view.
                if (toisto.value != null) pysäytä(toisto, soiva)
                // The performance opens with the song and the starting bar taken from the editor.
                esitys.value = esitettava to aloitustahti(editori)
            }
        },
        modifier = Modifier.testTag("esitys.avaa")
    ) {
        Text(stringResource(Res.string.perform))
    }
}

@Composable
private fun soittoNappi(
    esitettava: Kappale,
    editori: Editori,
    toisto: MutableState<Toisto?>,
    soiva: MutableState<SoivaPaikka?>
) {
    IconButton(
        onClick = {
            if (toisto.value == null) soita(esitettava, editori, toisto)
            else pysäytä(toisto, soiva)
        },
        modifier = Modifier.testTag("editori.soita")
    ) {
        Icon(
            if (toisto.value == null) Icons.Filled.PlayArrow else Icons.Filled.Stop,
            stringResource(if (toisto.value == null) Res.string.play else Res.string.stop)
        )
    }
}
