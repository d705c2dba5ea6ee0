/*
 * Shows a dialog whenever Lisenssit.pyydetty holds a requested feature, offering either to enter a
 * license key in settings or to sign in, depending on avainsyöttö. Every way out of the dialog
 * clears pyydetty, so the next recomposition draws nothing. The sign-in path first swaps the alert
 * for KirjautumisDialogi through a local flag.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.general_peruuta
import lanrotix.sovellus.generated.resources.license_kirjaudu
import lanrotix.sovellus.generated.resources.license_required
import lanrotix.sovellus.generated.resources.license_syötä_avain
import lanrotix.sovellus.generated.resources.license_without
import lanrotix.sovellus.generated.resources.license_without_sign_in

import org.jetbrains.compose.resources.stringResource

/**
 * Ilmoitus lukitusta ominaisuudesta: näytetään, kun [Lisenssit.pyydetty]
 * on asetettu. Tarjoaa lisenssiavaimen syötön asetuksissa tai
 * kirjautumisen.
 */
@Composable
fun Lisenssiilmoitus(avainsyöttö: Boolean = Lisenssialusta.avainsyöttö) {
    // The flag is remembered before the early return, so this remember runs on every composition
    // and the flag keeps its value while no request is pending.
    var kirjautuminen by remember { mutableStateOf(false) }

    // With no pending request nothing is drawn; the request also supplies the feature name used in
    // the title.
    val pyydetty = Lisenssit.pyydetty ?: return

    // While signing in, only the sign-in dialog is shown. Its callback resets the flag and clears
    // the request, so nothing reappears until a new request arrives.
    if (kirjautuminen) {
        KirjautumisDialogi({
            kirjautuminen = false
            Lisenssit.pyydetty = null
        })
        // Returning here keeps the alert from being drawn on top of the sign-in dialog.
        return
    }

    // Tapping outside and Cancel both only clear the request.
    AlertDialog(
        onDismissRequest = { Lisenssit.pyydetty = null },
        confirmButton = {
            if (avainsyöttö) {
                // The request is cleared before opening the settings license section, so the alert
                // does not stay over the settings view.
                TextButton(
                    onClick = {
                        Lisenssit.pyydetty = null
                        Lisenssialusta.avaaAsetukset()
                    },
                    modifier = Modifier.testTag("lisenssi.syota"),
                ) { Text(stringResource(Res.string.license_syötä_avain)) }
            } else {
                // Ilman avainsyöttöä lisenssi saadaan kirjautumalla
                TextButton(
                    onClick = { kirjautuminen = true },
                    modifier = Modifier.testTag("lisenssi.ilmoitus.kirjaudu"),
                ) { Text(stringResource(Res.string.license_kirjaudu)) }
            }
        },
        dismissButton = {
            TextButton(onClick = { Lisenssit.pyydetty = null }) {
                Text(stringResource(Res.string.general_peruuta))
            }
        },
        title = {
            Text(stringResource(Res.string.license_required, stringResource(pyydetty.nimi)))
        },
        text = {
            Text(
                stringResource(
                    if (avainsyöttö) Res.string.license_without else Res.string.license_without_sign_in,
                ),
            )
        },
    )
}
