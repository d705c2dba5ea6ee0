package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewWeek
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.soitin.nauhoitus.Koskettimenlainaus
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.aloitaNauhoitus
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.näkyvissä
import com.jalvatro.figurenoter.ydin.raitatieto

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.add_via_bluetooth
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.connected_devices
import lanrotix.sovellus.generated.resources.line_breaks
import lanrotix.sovellus.generated.resources.midi_mode_sound
import lanrotix.sovellus.generated.resources.midi_mode_split
import lanrotix.sovellus.generated.resources.no_midi_device
import lanrotix.sovellus.generated.resources.notes
import org.jetbrains.compose.resources.stringResource

// ---- Valikot ----

@Composable
private fun ColumnScope.midiValikko(
    midilaitteet: List<Midilaite>,
    editori: Editori,
    miditila: Midisyöttötila,
    midiAuki: MutableState<Boolean>,
    bluetoothAuki: MutableState<Boolean>,
    taso: Ominaisuustaso,
    jakopiste: Int,
) {
    // An empty device list shows the "no device" heading, and no device rows follow it.
    Text(
        text = stringResource(
            if (midilaitteet.isEmpty()) Res.string.no_midi_device else Res.string.connected_devices
        ),
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
    )
    midilaitteet.forEach { Text(text = it.nimi, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
    // The MIDI menu is closed before the Bluetooth dialog opens, so only one of them is open at a
    // time.
    DropdownMenuItem(text = { Text(stringResource(Res.string.add_via_bluetooth)) }, onClick = {
        asetaMidiAuki(midiAuki, false); asetaBluetoothAuki(bluetoothAuki, true)
    })
    HorizontalDivider()
    val jakoPari = Midisyöttötila.jaettu to Res.string.midi_mode_split
    // The order here is the menu order. The split entry becomes null and is filtered out when it
    // is hidden. Choosing any mode also resets the MIDI input, so a partial entry from the
    // previous mode is not carried over.
    listOf(
        Midisyöttötila.sävelet to Res.string.notes,
        Midisyöttötila.soinnut to Res.string.chords,
        // Jakotila näytetään, kun ominaisuus on tällä tasolla näkyvissä tai tila on jo valittuna.
        jakoPari.takeIf { näkyvissä(Lisäominaisuus.midinJakotila, taso) || miditila == Midisyöttötila.jaettu },
    )
        .filterNotNull()
        .forEach { (t, nimi) ->
            DropdownMenuItem(
                text = { midiTilaTeksti(miditila, t, nimi) },
                onClick = { Asetukset.miditila = t; editori.midisyöte.nollaa() },
            )
        }
    HorizontalDivider()
    // Each click flips the sound feedback setting. The item text stays the same in both states.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.midi_mode_sound)) },
        onClick = { Asetukset.äänipalaute = !Asetukset.äänipalaute },
    )
    // Split points are listed only while the current mode is split. Choosing split therefore shows
    // them only after the menu is composed again.
    if (miditila == Midisyöttötila.jaettu) {
        HorizontalDivider()
        midiJakopisteet().forEach { (p, nimi) ->
            DropdownMenuItem(
                text = { jakopisteTeksti(jakopiste, p, nimi) },
                onClick = { Asetukset.jakopiste = p },
            )
        }
    }
}

private fun nauhoitusAukiMuutettu(nauhoitusAuki: MutableState<Boolean>, auki: Boolean) {
    nauhoitusAuki.value = auki
}

/** Pysäyttää mahdollisen toiston ja aloittaa nauhoituksen valitulle raidalle annetuilla asetuksilla. */
private fun nauhoituksenAloitus(
    kappale: Kappale,
    editori: Editori,
    toisto: MutableState<Toisto?>,
    soiva: MutableState<SoivaPaikka>,
    asetukset: Nauhoitusohjain.Asetukset,
) {
    // Any running playback is stopped first, so playback and recording never run at the same time.
    if (toisto.value != null) {
        pysäytä(toisto, soiva)
    }
    // The track info is read once, before recording starts. The press callback captures this
    // value, so changing tracks mid-recording does not change the sound feedback.
    val raitatieto = raitatieto(kappale, editori.tila.raita)
    editori.aloitaNauhoitus(
        asetukset,
        Ääni.palaute as Toistolaite,
        Midi.kosketin as Koskettimenlainaus,
        { Ääni.palaute.painettu(it, raitatieto) },
        { Ääni.palaute.nostettu(it) },
    )
}

@Composable
private fun rivijakoKuvake(editori: Editori) {
    Icon(
        imageVector = Icons.Filled.ViewWeek,
        contentDescription = stringResource(Res.string.line_breaks),
        // Päällä oleva rivijakotila näkyy kuvakkeen värinä.
        tint = if (editori.tila.rivijakotila) MaterialTheme.colorScheme.primary else LocalContentColor.current,
    )
}

@Composable
private fun rivijakoNappi(editori: Editori) {
    // Tests find this button through the test tag.
    IconButton(onClick = { editori.vaihdaRivijako() }, modifier = Modifier.testTag("editori.rivijako")) {
        rivijakoKuvake(editori)
    }
}
