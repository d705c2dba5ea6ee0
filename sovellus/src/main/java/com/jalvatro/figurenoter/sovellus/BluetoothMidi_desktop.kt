/*
 * Shows a dialog saying Bluetooth MIDI is unavailable in place of a device search. Both the close
 * button and dismissing the dialog call sulje, so the caller must hide the dialog there.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.bluetooth_midi_unavailable
import lanrotix.sovellus.generated.resources.close
import org.jetbrains.compose.resources.stringResource

@Composable
fun BluetoothMidiHaku(sulje: () -> Unit) {
    AlertDialog(
        onDismissRequest = sulje,
        confirmButton = { TextButton(onClick = sulje) { Text(stringResource(Res.string.close)) } },
        title = { Text("Bluetooth MIDI") },
        text = { Text(stringResource(Res.string.bluetooth_midi_unavailable)) },
    )
}
