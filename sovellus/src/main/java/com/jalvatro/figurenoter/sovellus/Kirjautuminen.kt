/*
 * Shows a two-step sign-in: the user enters an email address, a code is requested for it, and then
 * the user enters that code to sign in. KirjautumisNäkymä keeps all input, the current step, a
 * busy flag and the last error in remembered Compose state. Both actions launch a coroutine that
 * calls Lisenssit, catches Lisenssivirhe into the error text and clears the busy flag.
 * KirjautumisDialogi wraps the view in a dialog and closes itself once Lisenssit.sähköposti reads
 * non-null.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.jalvatro.figurenoter.lisenssi.Lisenssivirhe
import kotlinx.coroutines.launch
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.sign_in
import lanrotix.sovellus.generated.resources.signin_change_address
import lanrotix.sovellus.generated.resources.signin_code
import lanrotix.sovellus.generated.resources.signin_code_sent
import lanrotix.sovellus.generated.resources.signin_email
import lanrotix.sovellus.generated.resources.signin_footer
import lanrotix.sovellus.generated.resources.signin_resend
import lanrotix.sovellus.generated.resources.signin_send_code
import lanrotix.sovellus.generated.resources.signin_title
import org.jetbrains.compose.resources.stringResource

/**
 * Kirjautumisnäkymä: ensin sähköpostiosoite, sitten sähköpostiin lähetetty kuusinumeroinen koodi.
 */
@Composable
fun KirjautumisNäkymä() {
    // The scope is tied to this composition, so a running request is cancelled if the view leaves
    // the screen (for example when the dialog closes); the finally blocks still run.
    val alue = rememberCoroutineScope()

    // Remembered state lives only while the view is composed, so reopening the dialog starts again
    // from step 1 with empty fields.
    var sähköposti by remember { mutableStateOf("") }
    var koodi by remember { mutableStateOf("") }
    var koodiLähetetty by remember { mutableStateOf(false) }

    // Shared by both actions: it is set before launching and cleared in finally, so only one
    // request runs at a time and both buttons stay disabled meanwhile.
    var käynnissä by remember { mutableStateOf(false) }
    // Holds the raw Lisenssivirhe message; it is passed through käännä only when displayed.
    var virhe by remember { mutableStateOf<String?>(null) }

    // Siirrä näppäimistökohdistus näkyvään kenttään, kun näkymä avautuu tai vaihe vaihtuu.
    val sähköpostikenttä = remember { FocusRequester() }
    val koodikenttä = remember { FocusRequester() }
    // Keyed on the step, so it reruns on each switch; only the requester attached to the field in
    // the current branch is called, and runCatching absorbs the exception requestFocus throws if
    // that field is not attached yet.
    LaunchedEffect(koodiLähetetty) {
        runCatching { if (koodiLähetetty) koodikenttä.requestFocus() else sähköpostikenttä.requestFocus() }
    }

    /** Aloittaa kirjautumisen annetulla sähköpostiosoitteella. */
    fun lähetäKoodi() {
        // The check only needs an "@" somewhere: "a@" passes and "" returns early. The address is
        // sent exactly as typed.
        if ("@" !in sähköposti || käynnissä) return
        käynnissä = true
        // Step 2 also calls this to resend. On success the view moves to, or stays on, step 2 with
        // the error cleared. On a Lisenssivirhe the step stays unchanged.
        alue.launch {
            try {
                Lisenssit.aloitaKirjautuminen(sähköposti)
                koodiLähetetty = true
                virhe = null
            } catch (e: Lisenssivirhe) {
                virhe = e.viesti
            } finally {
                käynnissä = false
            }
        }
    }

    /** Kirjautuu sähköpostiosoitteella ja koodilla. */
    fun kirjaudu() {
        // Counts digits, not characters: "12 34 56" passes and is sent with its spaces, while
        // "1234567" (7 digits) or "12345" returns early.
        if (koodinNumerot(koodi) != 6 || käynnissä) return
        käynnissä = true
        alue.launch {
            try {
                // Success does not change any local state besides the error; closing is left to
                // whoever watches Lisenssit.sähköposti, such as KirjautumisDialogi.
                Lisenssit.kirjaudu(sähköposti, koodi)
                virhe = null
            } catch (e: Lisenssivirhe) {
                virhe = e.viesti
                // Laiterajalla koodi tyhjennetään uutta yritystä varten.
                if (e is Lisenssivirhe.HenkilönLaiteraja) koodi = ""
            } finally {
                käynnissä = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The step flag alone picks which fields are composed, so the fields of the other step are
        // absent from the layout.
        if (!koodiLähetetty) {
            // Vaihe 1: sähköpostiosoite.
            OutlinedTextField(
                value = sähköposti,
                onValueChange = { sähköposti = it },
                modifier = Modifier.fillMaxWidth().focusRequester(sähköpostikenttä)
                    .testTag("kirjautuminen.sahkoposti"),
                label = { Text(stringResource(Res.string.signin_email)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Send,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { lähetäKoodi() },
                    onSend = { lähetäKoodi() },
                ),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The enabled rule repeats the guard in lähetäKoodi. The guard is still needed
                // because the keyboard Send or Done action calls the function directly.
                Button(
                    onClick = ::lähetäKoodi,
                    modifier = Modifier.testTag("kirjautuminen.laheta"),
                    enabled = !käynnissä && "@" in sähköposti,
                ) { Text(stringResource(Res.string.signin_send_code)) }
                // The spinner appears beside the button only while a request is in progress.
                if (käynnissä) CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp),
                    strokeWidth = 2.dp
                )
            }
        } else {
            // Vaihe 2: sähköpostiin lähetetty koodi.
            Text(
                text = stringResource(Res.string.signin_code_sent, sähköposti.trim())
            )
            // The number keyboard hides input but does not restrict it; pasted text still reaches
            // koodi, which is why digits are counted.
            OutlinedTextField(
                value = koodi,
                onValueChange = { koodi = it },
                modifier = Modifier.fillMaxWidth().focusRequester(koodikenttä)
                    .testTag("kirjautuminen.koodi"),
                label = { Text(stringResource(Res.string.signin_code)) },
                placeholder = { Text("123456") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { kirjaudu() },
                ),
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Enabled under the same rule that kirjaudu checks, so the button and the keyboard
                // Done action behave alike.
                Button(
                    onClick = ::kirjaudu,
                    modifier = Modifier.testTag("kirjautuminen.kirjaudu"),
                    enabled = !käynnissä && koodinNumerot(koodi) == 6,
                ) { Text(stringResource(Res.string.sign_in)) }
                if (käynnissä) CircularProgressIndicator(
                    modifier = Modifier
                        .size(20.dp),
                    strokeWidth = 2.dp
                )
            }
            // Requests a new code for the stored address. The code already typed is kept, and
            // koodiLähetetty stays true on both success and failure.
            TextButton(
                onClick = ::lähetäKoodi,
                modifier = Modifier.testTag("kirjautuminen.uusiKoodi"),
                enabled = !käynnissä,
            ) { Text(stringResource(Res.string.signin_resend)) }
            // Returns to step 1 and keeps the address for editing. This button is not disabled
            // while a request runs.
            TextButton(
                onClick = {
                    koodiLähetetty = false
                    koodi = ""
                    virhe = null
                },
                modifier = Modifier.testTag("kirjautuminen.vaihdaOsoite"),
            ) { Text(stringResource(Res.string.signin_change_address)) }
        }

        // The error is shown under whichever step is active until an action succeeds or the
        // address is changed.
        virhe?.let { viesti ->
            Text(
                text = käännä(viesti),
                modifier = Modifier.testTag("kirjautuminen.virhe"),
                color = MaterialTheme.colorScheme.error
            )
        }

        Text(
            text = stringResource(Res.string.signin_footer),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Koodin numeromerkkien määrä. */
private fun koodinNumerot(koodi: String): Int {
    // An empty string gives 0; any characters that are not digits are skipped.
    var määrä = 0
    for (merkki in koodi) if (merkki.isDigit()) määrä++
    return määrä
}

/**
 * Kirjautumisdialogi. Sulkeutuu itse, kun kirjautunut sähköpostiosoite on tiedossa.
 * @param sulje Sulkee dialogin.
 */
@Composable
fun KirjautumisDialogi(
    sulje: () -> Unit,
) {
    // Kun kirjautunut sähköpostiosoite on tiedossa, dialogi suljetaan.
    val sähköposti = Lisenssit.sähköposti
    // Also runs on first composition, so a dialog opened while an address is already known closes
    // at once.
    LaunchedEffect(sähköposti) {
        if (sähköposti != null) sulje()
    }

    // A back press or a tap outside closes the dialog the same way as the cancel button.
    Dialog(onDismissRequest = sulje) {
        Surface(
            modifier = Modifier.widthIn(max = 480.dp).testTag("kirjautuminen.dialogi"),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The weight on the title pushes the cancel button to the row's end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(Res.string.signin_title),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge
                    )
                    TextButton(
                        onClick = sulje,
                        modifier = Modifier.testTag("kirjautuminen.peruuta")
                    ) { Text(stringResource(Res.string.cancel)) }
                }
                // The view keeps its own state; the dialog passes it nothing and learns of success
                // only through Lisenssit.sähköposti.
                KirjautumisNäkymä()
            }
        }
    }
}
