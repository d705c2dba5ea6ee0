/*
 * Builds the license section of the settings screen in Compose from the global Lisenssit state and
 * a few remembered UI flags. Lisenssiosio decides what to show: a key-entry path when avainsyöttö
 * is on and nobody is signed in, otherwise the status and sign-in or sign-out controls.
 * Lisenssintila, Avainrivi, Avainsyöttö and Rivi draw the individual rows. Activation goes through
 * one remembered AktivoiViite built from the key, busy and error state holders. Removal or
 * sign-out runs Lisenssit.poistaAktivointi in the composition's coroutine scope after a
 * confirmation dialog. A navigation request in Asetusnäkymä.kohde scrolls the section into view
 * and is cleared once handled.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.lisenssi.Lisenssitila
import com.jalvatro.figurenoter.lisenssi.Lisenssivirhe
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.license
import lanrotix.sovellus.generated.resources.license_activate
import lanrotix.sovellus.generated.resources.license_deactivate
import lanrotix.sovellus.generated.resources.license_key
import lanrotix.sovellus.generated.resources.license_not_valid
import lanrotix.sovellus.generated.resources.license_opens
import lanrotix.sovellus.generated.resources.license_remove
import lanrotix.sovellus.generated.resources.license_remove_key
import lanrotix.sovellus.generated.resources.license_remove_message
import lanrotix.sovellus.generated.resources.license_remove_title
import lanrotix.sovellus.generated.resources.license_server
import lanrotix.sovellus.generated.resources.license_sign_out
import lanrotix.sovellus.generated.resources.license_sign_out_device
import lanrotix.sovellus.generated.resources.license_sign_out_message
import lanrotix.sovellus.generated.resources.license_sign_out_title
import lanrotix.sovellus.generated.resources.license_signed_in_as
import lanrotix.sovellus.generated.resources.license_status
import lanrotix.sovellus.generated.resources.license_test_server
import lanrotix.sovellus.generated.resources.license_valid
import lanrotix.sovellus.generated.resources.license_valid_until
import lanrotix.sovellus.generated.resources.sign_in
import lanrotix.sovellus.generated.resources.ui_cancel
import org.jetbrains.compose.resources.stringResource

/**
 * Lisenssien asetusosio: lisenssin tila, avaimen syöttö ja poisto sekä kirjautuminen.
 */
@Composable
fun Lisenssiosio(
    avainsyöttö: Boolean = Lisenssialusta.avainsyöttö,
    testipalvelin: Boolean = Lisenssialusta.testipalvelin,
) {
    val alue = rememberCoroutineScope()
    val avainTila = remember { mutableStateOf("") }
    // The MutableState holder is kept alongside the delegated var because the holder object
    // itself, not its current value, is handed to AktivoiViite below; the same applies to
    // käynnissäTila and virheTila.
    var avain by avainTila
    val käynnissäTila = remember { mutableStateOf(false) }
    // True while activation or removal runs; it disables the removal buttons and the activate
    // button and shows the spinner.
    var käynnissä by käynnissäTila
    val virheTila = remember { mutableStateOf<String?>(null) }
    var virhe by virheTila
    var poistoVahvistettavana by remember { mutableStateOf(false) }
    var kirjautuminen by remember { mutableStateOf(false) }

    val tila = Lisenssit.tila
    val sähköposti = Lisenssit.sähköposti
    // Avainlisenssi: avain syötetään laitteella eikä käyttäjä ole kirjautunut.
    val avainlisenssi = avainsyöttö && sähköposti == null

    val näkyviin = remember { BringIntoViewRequester() }
    val avainkenttä = remember { FocusRequester() }
    val kohde = Asetusnäkymä.kohde
    // Pyydetty siirtyminen lisenssiosioon: tuodaan osio näkyviin ja kohdistetaan tarvittaessa avainkenttään.
    LaunchedEffect(kohde) {
        // Reads the live value rather than the captured key, so any target other than the license
        // section is left for other sections to handle.
        if (Asetusnäkymä.kohde != Asetusosio.lisenssi) return@LaunchedEffect
        // Waits one frame so the section has been laid out before it is brought into view.
        withFrameNanos { }
        näkyviin.bringIntoView()
        // Kohdistuksen epäonnistuminen ohitetaan hiljaa.
        if (avainlisenssi && tila !is Lisenssitila.Voimassa) runCatching { avainkenttä.requestFocus() }
        // Clearing the request stops a later recomposition from scrolling here again.
        Asetusnäkymä.kohde = null
    }

    if (kirjautuminen) {
        KirjautumisDialogi({ kirjautuminen = false })
    }
    // The same confirmation serves both "remove key" and "sign out"; only the texts differ by
    // whether an email is present, and both confirm through poistaAktivointi.
    if (poistoVahvistettavana) {
        val kirjautunut = sähköposti != null
        AlertDialog(
            onDismissRequest = { poistoVahvistettavana = false },
            title = {
                Text(
                    stringResource(
                        if (kirjautunut) Res.string.license_sign_out_title
                        else Res.string.license_remove_title,
                    ),
                )
            },
            text = {
                Text(
                    stringResource(
                        if (kirjautunut) Res.string.license_sign_out_message
                        else Res.string.license_remove_message,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        poistoVahvistettavana = false
                        käynnissä = true
                        alue.launch {
                            // Only Lisenssivirhe is turned into a shown message; other exceptions
                            // propagate out of the coroutine, while finally still resets the busy
                            // flag.
                            try {
                                Lisenssit.poistaAktivointi()
                                // A successful removal clears any earlier error message.
                                virhe = null
                            } catch (e: Lisenssivirhe) {
                                virhe = e.viesti
                            } finally {
                                käynnissä = false
                            }
                        }
                    },
                    modifier = Modifier.testTag("lisenssi.vahvistaPoisto"),
                ) {
                    Text(
                        stringResource(
                            if (kirjautunut) Res.string.license_sign_out else Res.string.license_remove,
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { poistoVahvistettavana = false }) {
                    Text(stringResource(Res.string.ui_cancel))
                }
            },
        )
    }

    /** Aktivoi syötetyn avaimen. */
    val aktivoi = remember(alue) { AktivoiViite(alue, avainTila, käynnissäTila, virheTila) }

    Asetusryhmä(
        otsikko = stringResource(Res.string.license),
        alaviite = stringResource(Res.string.license_opens).takeUnless { Lisenssit.kaikkiAuki },
        modifier = Modifier.bringIntoViewRequester(näkyviin).testTag("asetukset.lisenssi"),
    ) {
        // Local composable so every removal button shares the dialog flag and the busy-state
        // disabling.
        @Composable
        fun poistopainike(teksti: String, tunniste: String) {
            TextButton(
                onClick = { poistoVahvistettavana = true },
                enabled = !käynnissä,
                modifier = Modifier.testTag(tunniste),
            ) { Text(teksti, color = MaterialTheme.colorScheme.error) }
        }

        // The test-server row passes an explicit colour, so Rivi skips its muted default.
        if (testipalvelin) {
            Rivi(
                stringResource(Res.string.license_server),
                stringResource(Res.string.license_test_server),
                Modifier.testTag("lisenssi.testipalvelin"),
                Color(0xFFFF9500),
            )
        }
        if (sähköposti != null) {
            Rivi(stringResource(Res.string.license_signed_in_as), sähköposti, Modifier.testTag("lisenssi.sahkoposti"))
        }
        // Vain avainlisenssillä on syötettävä avain; muuten tila näytetään, jos lisenssi avaa kaiken.
        if (avainlisenssi) {
            // The three branches are exhaustive: a valid key can only be deactivated, an invalid
            // key can be replaced or removed, and with no key only entry is offered.
            when (tila) {
                is Lisenssitila.Voimassa -> {
                    Lisenssintila(tila)
                    Avainrivi()
                    poistopainike(stringResource(Res.string.license_deactivate), "lisenssi.poista")
                }
                is Lisenssitila.EiVoimassa -> {
                    Lisenssintila(tila)
                    Avainrivi()
                    // Passes the one activation reference, so Enter and the button share the
                    // same guards.
                    Avainsyöttö(avain, { avain = it }, käynnissä, avainkenttä, aktivoi)
                    poistopainike(stringResource(Res.string.license_remove_key), "lisenssi.poista")
                }
                Lisenssitila.EiAvainta -> {
                    Avainsyöttö(avain, { avain = it }, käynnissä, avainkenttä, aktivoi)
                }
            }
        } else if (Lisenssit.lisenssiAvaaKaiken) {
            Lisenssintila(tila)
        }
        // Signing in is offered only to users who are not signed in and have no valid license.
        if (sähköposti != null) {
            poistopainike(stringResource(Res.string.license_sign_out_device), "lisenssi.kirjauduUlos")
        } else if (!tila.onVoimassa) {
            TextButton(onClick = { kirjautuminen = true }, modifier = Modifier.testTag("lisenssi.kirjaudu")) {
                Text(stringResource(Res.string.sign_in))
            }
        }
        // Copied to a local val so the delegated property can be smart-cast to non-null.
        val v = virhe
        if (v != null) {
            Text(
                käännä(v),
                modifier = Modifier.testTag("lisenssi.virhe"),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Lisenssin tila ja voimassaolo. */
@Composable
private fun Lisenssintila(tila: Lisenssitila) {
    // EiAvainta draws nothing, so the caller shows only the key entry in that state.
    when (tila) {
        is Lisenssitila.Voimassa -> {
            val vanhenee = tila.vanhenee
            Rivi(
                stringResource(Res.string.license_status),
                if (vanhenee == null) stringResource(Res.string.license_valid)
                else stringResource(
                    Res.string.license_valid_until,
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                        .withZone(ZoneId.systemDefault())
                        .format(vanhenee),
                ),
            )
        }
        is Lisenssitila.EiVoimassa -> {
            Rivi(stringResource(Res.string.license_status), stringResource(Res.string.license_not_valid))
            // The reason is optional and is shown in muted colour under the status row.
            tila.syy?.let { Text(käännä(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        Lisenssitila.EiAvainta -> {}
    }
}

/**
 * Draws the key text field, the activate button and, while busy, a spinner in one row.
 */
@Composable
private fun Avainsyöttö(
    avain: String,
    muuta: (String) -> Unit,
    käynnissä: Boolean,
    avainkenttä: FocusRequester,
    aktivoi: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Monospace text keeps the characters of the key aligned with the grouped placeholder.
        OutlinedTextField(
            value = avain,
            onValueChange = muuta,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace),
            label = { Text(stringResource(Res.string.license_key)) },
            placeholder = { Text("XXXX-XXXX-XXXX-XXXX") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { aktivoi() }),
            modifier = Modifier.weight(1f).focusRequester(avainkenttä).testTag("lisenssi.avain"),
        )
        TextButton(
            onClick = aktivoi,
            enabled = !käynnissä && avain.isNotBlank(),
            modifier = Modifier.testTag("lisenssi.aktivoi"),
        ) { Text(stringResource(Res.string.license_activate)) }
        if (käynnissä) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

/** Otsake ja arvo samalla rivillä; arvon väri on oletuksena vaimennettu. */
@Composable
private fun Rivi(otsake: String, arvo: String, modifier: Modifier = Modifier, väri: Color = Color.Unspecified) {
    // The label takes the remaining width through weight, and the value keeps its natural width at
    // the end; top alignment keeps a wrapped label aligned with its value.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(otsake, modifier = Modifier.weight(1f))
        Text(
            arvo,
            color = if (väri != Color.Unspecified) väri else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Peitetty lisenssiavain; rivi jää pois, jos avainta ei ole. */
@Composable
private fun Avainrivi() {
    // The elvis return leaves the whole row out when there is no masked key.
    val peitettyAvain = Lisenssit.peitettyAvain ?: return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(stringResource(Res.string.license_key), modifier = Modifier.weight(1f))
        Text(
            peitettyAvain,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
        )
    }
}
