/*
 * Shows a dialog where chord-sheet text is typed, pasted or read from an image, then parsed into a
 * Kappale that is handed to valmis before the dialog closes. Three remembered states drive it: the
 * text, the last error and a recognising flag. Picking an image clears the error, sets the flag
 * and launches tunnistaKuvaTaustalla, which is given all three states. While the flag is set, the
 * import button, text field and image button are disabled and a spinner is shown.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.tuonti.Sointulappu
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Syötevirhe

import kotlinx.coroutines.launch

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.chord_sheet_hint
import lanrotix.sovellus.generated.resources.chord_sheet_reading
import lanrotix.sovellus.generated.resources.chord_sheet_shortcut
import lanrotix.sovellus.generated.resources.chord_sheet_title
import lanrotix.sovellus.generated.resources.tuo

import org.jetbrains.compose.resources.stringResource

/**
 * Sointulappu tekstistä tai kuvasta: teksti liitetään tai luetaan kuvasta tekstintunnistuksella,
 * ja tuonti jäsentää sen kappaleeksi ([Sointulappu.jäsennä]). [valmis] saa uuden kappaleen.
 */
@Composable
fun SointulappuNakyma(valmis: (Kappale) -> Unit, sulje: () -> Unit) {
    // This scope belongs to the composition, so a recognition launched here is cancelled when the
    // dialog leaves composition.
    val alue = rememberCoroutineScope()
    // The recognised text replaces the field's text; null until something is typed or read.
    val teksti = remember { mutableStateOf<String?>(null) }
    // Holds the last parse error or image-source error; it is shown under the field and cleared
    // when a new image is picked.
    val virhe = remember { mutableStateOf<Syötevirhe?>(null) }
    // True while an image is being recognised; it disables every input in the dialog so the text
    // cannot change under the recognition.
    val tunnistetaan = remember { mutableStateOf(false) }
    // The first lambda gets the picked file; the trailing lambda stores an error reported by the
    // image source in virhe.
    val lähteet = rememberKuvalähteet({ tiedosto ->
        virhe.value = null
        // Set before launching, so the controls are disabled even before the coroutine starts
        // running.
        tunnistetaan.value = true
        alue.launch { tunnistaKuvaTaustalla(tiedosto, teksti, virhe, tunnistetaan) }
    }) { virhe.value = it }
    AlertDialog(
        onDismissRequest = sulje,
        confirmButton = {
            TextButton(
                onClick = {
                    // A parse error keeps the dialog open with the message under the text.
                    try {
                        // The button is disabled for blank text, so orEmpty only covers the null
                        // type. The time signature comes from the current new-song settings.
                        valmis(Sointulappu.jäsennä(teksti.value.orEmpty(), tahtilaji = Uudetkappaleet.nykyiset.tahtilaji))
                        // Reached only if parsing did not throw, so a failed parse never closes
                        // the dialog.
                        sulje()
                    } catch (e: Syötevirhe) {
                        virhe.value = e
                    }
                },
                enabled = !teksti.value.isNullOrBlank() && !tunnistetaan.value,
                modifier = Modifier.testTag("sointulappu.tuo"),
            ) { Text(stringResource(Res.string.tuo)) }
        },
        dismissButton = { TextButton(onClick = sulje) { Text(stringResource(Res.string.cancel)) } },
        title = { Text(stringResource(Res.string.chord_sheet_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(Res.string.chord_sheet_hint), style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = teksti.value.orEmpty(),
                    onValueChange = { teksti.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("sointulappu.teksti"),
                    minLines = 8,
                    maxLines = 16,
                    enabled = !tunnistetaan.value,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Reading an image is a licensed feature, checked on every press.
                    OutlinedButton(
                        onClick = { Lisenssit.vaadi(Lukittava.sointulappuKuvasta) { lähteet.tiedostosta() } },
                        enabled = !tunnistetaan.value,
                        modifier = Modifier.testTag("sointulappu.kuvasta"),
                    ) { Text(stringResource(Res.string.chord_sheet_shortcut)) }
                    // The spinner and reading label appear only while the flag is set.
                    if (tunnistetaan.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text(stringResource(Res.string.chord_sheet_reading))
                    }
                }
                // Both the message and the optional hint go through käännä before display; with no
                // error nothing is shown.
                virhe.value?.let { v ->
                    Text(käännä(v.viesti), color = MaterialTheme.colorScheme.error)
                    v.ohje?.let { Text(käännä(it), style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
    )
}
