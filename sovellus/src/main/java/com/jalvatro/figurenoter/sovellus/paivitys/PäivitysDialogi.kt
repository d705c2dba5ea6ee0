/*
 * Renders the update dialog, choosing its content by matching the shared Päivittäjä.tila each time
 * it composes. Each branch builds its own AlertDialog. Buttons and dismissals report back only by
 * calling Päivittäjä functions, so the step shown changes only when Päivittäjä.tila takes another
 * value. Text comes from generated string resources, some formatted with the release's display
 * version or the current version.
 */
package com.jalvatro.figurenoter.sovellus.paivitys

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.*
import org.jetbrains.compose.resources.stringResource

/**
 * The caller's sulje is used only in the Saatavilla branch, where it is passed to asenna.
 */
@Composable
fun PäivitysDialogi(sulje: () -> Unit) {
    // The dialog is driven entirely by the shared Päivittäjä.tila. Lepo renders nothing.
    when (val tila = Päivittäjä.tila) {
        Päivittäjä.Tila.Lepo -> Unit

        // Checking has no known fraction, so the bar runs indeterminate. There are no buttons, so
        // dismissal is the only way out.
        Päivittäjä.Tila.Tarkistetaan -> AlertDialog(
            onDismissRequest = Päivittäjä::sulje,
            confirmButton = {},
            title = { Text(stringResource(Res.string.update_checking)) },
            text = {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            },
        )

        // The up-to-date notice also has no buttons, and closing it goes through Päivittäjä.sulje.
        Päivittäjä.Tila.AjanTasalla -> AlertDialog(
            onDismissRequest = Päivittäjä::sulje,
            confirmButton = {},
            title = { Text(stringResource(Res.string.update_title)) },
            text = { Text(stringResource(Res.string.update_up_to_date)) },
        )

        is Päivittäjä.Tila.Saatavilla -> {
            // The release is read once, so the title, the install callback and the remind-later
            // callback all use the same julkaisu object.
            val julkaisu = tila.julkaisu
            // Only the install button hands the caller's sulje onward, to asenna. The other
            // buttons and dismissals call Päivittäjä directly and never invoke sulje.
            AlertDialog(
                onDismissRequest = Päivittäjä::sulje,
                title = {
                    Text(stringResource(Res.string.update_available_title, julkaisu.näytettäväVersio))
                },
                text = {
                    val nykyinen = Päivittäjä.nykyinen ?: ""
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A null Päivittäjä.nykyinen becomes an empty string, so the message is
                        // still formatted with an empty version argument.
                        Text(stringResource(Res.string.update_available_message, nykyinen))
                        // The heading and text appear only when muutokset is non-null. An empty
                        // string still shows the heading above blank text.
                        julkaisu.muutokset?.let { muutokset ->
                            Spacer(Modifier.height(12.dp))
                            Text(
                                stringResource(Res.string.update_whats_new),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Spacer(Modifier.height(4.dp))
                            // The changelog is capped at 240dp and scrolls inside that height, so
                            // a long list cannot push the dialog taller than the cap.
                            Text(
                                muutokset,
                                modifier = Modifier
                                    .heightIn(max = 240.dp)
                                    .verticalScroll(rememberScrollState()),
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { Päivittäjä.asenna(julkaisu, sulje) }) {
                        Text(stringResource(Res.string.update_install_now))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { Päivittäjä.ohita(julkaisu) }) {
                        // The remind-later button passes the shown release to ohita.
                        Text(stringResource(Res.string.update_remind_me_later))
                    }
                    TextButton(onClick = Päivittäjä::sulje) {
                        // Close calls Päivittäjä.sulje, the same as a dismissal, not the caller's
                        // sulje.
                        Text(stringResource(Res.string.action_close))
                    }
                },
            )
        }

        is Päivittäjä.Tila.Ladataan -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text(stringResource(Res.string.update_downloading, tila.julkaisu.näytettäväVersio)) },
            text = {
                val osuus = tila.osuus
                if (osuus != null) {
                    // The download dialog's onDismissRequest does nothing, so it stays open until
                    // the state changes. When osuus is known, the bar shows it as a fraction; for
                    // example, 0.25 fills a quarter.
                    LinearProgressIndicator(
                        progress = { osuus },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // Without a fraction, the bar animates indeterminately.
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            },
        )

        is Päivittäjä.Tila.Virhe -> {
            // This when is an expression with no else branch, so adding a new Syy value stops
            // compilation here until it gets a message.
            val syyteksti = when (tila.syy) {
                Päivittäjä.Syy.tarkistus -> Res.string.update_check_failed
                Päivittäjä.Syy.lataus -> Res.string.update_download_failed
                Päivittäjä.Syy.varmennus -> Res.string.update_verify_failed
                Päivittäjä.Syy.asennus -> Res.string.update_install_failed
            }
            // The error dialog has no buttons and closes only by dismissal through
            // Päivittäjä.sulje.
            AlertDialog(
                onDismissRequest = Päivittäjä::sulje,
                confirmButton = {},
                title = { Text(stringResource(Res.string.update_title)) },
                text = {
                    Text(stringResource(syyteksti))
                },
            )
        }
    }
}
