/*
 * Renders a single update dialog chosen from the state returned by getPaivitys(). The branches are
 * checked in a fixed order: a running check, an "up to date" result (only when paivitysEiUudempaa
 * is true), a running download, a download error, and finally an install offer when paivitysInfo
 * is set. Each branch returns right after its AlertDialog, so at most one dialog appears per
 * composition. If nothing matches and paivitysInfo is null, nothing is drawn. User choices leave
 * this composable only through Päivittäjä calls: sulje, paivita and sivuutaVastaRiita.
 */
package com.jalvatro.figurenoter.sovellus.paivitys

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.ok
import lanrotix.sovellus.generated.resources.update_available_title
import lanrotix.sovellus.generated.resources.update_checking
import lanrotix.sovellus.generated.resources.update_current_version
import lanrotix.sovellus.generated.resources.update_failed
import lanrotix.sovellus.generated.resources.update_install
import lanrotix.sovellus.generated.resources.update_later
import lanrotix.sovellus.generated.resources.update_required_text
import lanrotix.sovellus.generated.resources.update_required_title
import lanrotix.sovellus.generated.resources.update_skip
import lanrotix.sovellus.generated.resources.update_up_to_date_message
import lanrotix.sovellus.generated.resources.update_up_to_date_title
import lanrotix.sovellus.generated.resources.update_version
import org.jetbrains.compose.resources.stringResource

/**
 * Päivitysdialogi, joka näyttää päivityksen tarkistuksen, latauksen ja tuloksen tilan.
 */
@Composable
fun PaivitysDialogi(
    paivitysEiUudempaa: Boolean = false
) {
    // Every branch reads this one object, so the order of the checks decides precedence: while
    // tarkistaKaynnissa is true, a VIRHE or LATAA state is not shown.
    val p = PlatformUtils.getInstance().getPaivitys()

    // Tarkistus käynnissä -> pieni odotusdialogi
    if (p.tarkistaKaynnissa) {
        // The empty onDismissRequest keeps the dialog open on outside taps or back; only the
        // cancel button calls Päivittäjä.sulje().
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { Päivittäjä.sulje() }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(stringResource(Res.string.update_checking)) },
            text = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        )
        // Without this return the later branches could emit a second dialog on top of the waiting
        // one.
        return
    }

    // Ei uudempaa versiota -> kerro siitä
    if (paivitysEiUudempaa && p.dialogiNakyvissa
        && p.lataaTila == PaivitysMgr.LataaTila.VALMIS && p.paivitysInfo == null) {
        // All four conditions must hold: the caller opted in, the dialog is visible, lataaTila is
        // VALMIS and there is no update info. If nykyinen is null, the message gets an empty
        // string as its version.
        AlertDialog(
            onDismissRequest = { Päivittäjä.sulje() },
            confirmButton = {
                TextButton(onClick = { Päivittäjä.sulje() }) { Text(stringResource(Res.string.ok)) }
            },
            title = { Text(stringResource(Res.string.update_up_to_date_title)) },
            text = { Text(stringResource(Res.string.update_up_to_date_message, Päivittäjä.nykyinen ?: "")) }
        )
        return
    }

    // Lataus käynnissä -> edistymispalkki
    if (p.lataaTila == PaivitysMgr.LataaTila.LATAA) {
        // This is reached only when no check is running. It reuses the update_checking title and,
        // like the check dialog, ignores outside taps, so only the cancel button closes it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { Päivittäjä.sulje() }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(stringResource(Res.string.update_checking)) },
            text = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        )
        return
    }

    // Virhe -> näytä virheviesti
    if (p.lataaTila == PaivitysMgr.LataaTila.VIRHE) {
        // The error text from p.virheTeksti is shown as is; both the OK button and an outside tap
        // close the dialog through sulje().
        AlertDialog(
            onDismissRequest = { Päivittäjä.sulje() },
            confirmButton = {
                TextButton(onClick = { Päivittäjä.sulje() }) { Text(stringResource(Res.string.ok)) }
            },
            title = { Text(stringResource(Res.string.update_failed)) },
            text = { Text(p.virheTeksti) }
        )
        return
    }

    // Uusi versio -> näytä versiot + julkaisutiedot + painikkeet
    val info = p.paivitysInfo ?: return

    // Install hands downloadUrl and lisaotsakkeet to Päivittäjä.paivita; this composable does not
    // close the dialog itself.
    AlertDialog(
        onDismissRequest = { Päivittäjä.sulje() },
        confirmButton = {
            TextButton(onClick = {
                Päivittäjä.paivita(info.downloadUrl, info.lisaotsakkeet)
            }) { Text(stringResource(Res.string.update_install)) }
        },
        dismissButton = {
            Row {
                // Skip is offered only when the update is not mandatory, while the later button
                // below is shown in both cases.
                if (!info.pakollinen) {
                    TextButton(onClick = { Päivittäjä.sivuutaVastaRiita() }) {
                        Text(stringResource(Res.string.update_skip))
                    }
                }
                TextButton(onClick = { Päivittäjä.sulje() }) {
                    Text(stringResource(Res.string.update_later))
                }
            }
        },
        title = {
            Text(if (info.pakollinen) stringResource(Res.string.update_required_title) else stringResource(Res.string.update_available_title))
        },
        text = {
            Column(Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.update_version, info.uusiVersio))
                // Shows the installed version beside the new one; a null nykyinen becomes an empty
                // string here too.
                Text(stringResource(Res.string.update_current_version, Päivittäjä.nykyinen ?: ""))
                if (info.pakollinen) {
                    Text(stringResource(Res.string.update_required_text), style = MaterialTheme.typography.bodySmall)
                }
                // Release notes are added only when they contain non-whitespace text and are cut
                // to at most five lines, with a spacer separating them from the version lines.
                if (info.muutokset.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(info.muutokset, maxLines = 5)
                }
            }
        }
    )
}
