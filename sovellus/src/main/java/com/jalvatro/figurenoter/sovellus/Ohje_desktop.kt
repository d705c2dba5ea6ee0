package com.jalvatro.figurenoter.sovellus

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.close
import lanrotix.sovellus.generated.resources.ohje
import org.jetbrains.compose.resources.stringResource

/** Ohjeen saatavat kielet paikallista palvelinta (ks. [Ohjepalvelin]) varten. */
@Composable
fun ohjeenKielet(): List<String> = Ohjepalvelin.kielet

/**
 * Avaa ohjeen ([Ohjeselain]) sovelluksen paikallisen palvelimen osoitteessa.
 * Onnistunut avaus sulkee ohjeen.
 */
@Composable
fun OhjeNakyma(kieli: String, sulje: () -> Unit) {
    var virhe by remember { mutableStateOf(false) }

    // Avaus tehdään IO-säikeessä, ettei käyttöliittymä jumitu.
    LaunchedEffect(kieli) {
        // Any exception other than cancellation from building the address or opening the browser
        // counts as a failure, so the error dialog is shown instead of a crash.
        val avattu = runCatching {
            withContext(Dispatchers.IO) { Ohjeselain.avaa(Ohjepalvelin.osoite(kieli)) }
        }.onFailure { if (it is CancellationException) throw it }.isSuccess
        // On success the help closes at once. On failure the dialog stays until the user dismisses
        // it.
        if (avattu) sulje() else virhe = true
    }

    // Epäonnistunut avaus näytetään dialogina.
    if (virhe) {
        // Dismissing and the button both call sulje, so the dialog offers no retry.
        AlertDialog(
            onDismissRequest = sulje,
            confirmButton = { TextButton(onClick = sulje) { Text(stringResource(Res.string.close)) } },
            title = { Text(stringResource(Res.string.ohje)) },
        )
    }
}
