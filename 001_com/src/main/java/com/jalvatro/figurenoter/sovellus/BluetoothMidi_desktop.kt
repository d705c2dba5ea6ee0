package com.jalvatro.figurenoter.sovellus

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Desktop has no Bluetooth MIDI scan, so this only informs; dismissing and the button both call
 * sulje.
 */
@Composable
actual fun BluetoothMidiHaku(sulje: () -> Unit) {
    AlertDialog(
        onDismissRequest = sulje,
        confirmButton = { TextButton(onClick = sulje) { Text("Sulje") } },
        title = { Text("Bluetooth MIDI") },
        text = { Text("Bluetooth MIDI -laitteiden haku ei ole käytettävissä työpöytäversiossa.") },
    )
}
