/*
 * Dialog that turns a picked sheet-music image or PDF into a Kappale through the recognition
 * service and hands it to the caller. The source buttons give the chosen Kuvatiedosto to aloita,
 * which starts tunnista in the composition's coroutine scope. Progress callbacks update vaihe, so
 * the body switches from the source choice to Edistyminen. The result either goes straight to tuo
 * and closes the view, or it waits in säkeistökysely until the verse dialog picks a
 * Säkeistövalinta. Input errors land in virhe and show as an alert. Every import passes tuo a
 * siivoa callback that deletes the server job in the background.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.jalvatro.figurenoter.tuonti.Nuottikuva
import com.jalvatro.figurenoter.tuonti.Säkeistöt
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Syötevirhe

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.extra_verses_as_text
import lanrotix.sovellus.generated.resources.extra_verses_first_only
import lanrotix.sovellus.generated.resources.extra_verses_found
import lanrotix.sovellus.generated.resources.extra_verses_question
import lanrotix.sovellus.generated.resources.extra_verses_same_notes
import lanrotix.sovellus.generated.resources.omr_from_file
import lanrotix.sovellus.generated.resources.omr_from_photos
import lanrotix.sovellus.generated.resources.omr_intro
import lanrotix.sovellus.generated.resources.omr_not_configured
import lanrotix.sovellus.generated.resources.omr_not_configured_hint
import lanrotix.sovellus.generated.resources.omr_privacy
import lanrotix.sovellus.generated.resources.omr_scan
import lanrotix.sovellus.generated.resources.omr_usually_under_minute
import lanrotix.sovellus.generated.resources.recognising_notes
import lanrotix.sovellus.generated.resources.sending

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

/**
 * Nuottikuvan tuonti kappaleeksi. Kuvan voi hakea kolmella tavalla: skannaamalla,
 * kuvista tai tiedostosta. Tunnistuspalvelu muuttaa kuvan kappaleeksi, ja sen
 * etenemä näytetään käyttäjälle.
 */
@Composable
fun NuottikuvaNakyma(
    tuo: (Kappale, () -> Unit) -> Unit,
    sulje: () -> Unit,
) {
    // The service is looked up once per composition and may be null. When it is null, aloita
    // ignores every file and the body shows the not-configured message instead of the source
    // buttons.
    val palvelu = remember { Omr.nuottikuva() }
    val alue = rememberCoroutineScope()
    // Null means idle, and the body then shows the source choice. Any non-null step replaces the
    // choice with the progress view.
    val vaihe = remember { mutableStateOf<Nuottikuva.Vaihe?>(null) }
    // While this holds a pending verse question, the AlertDialog below is shown.
    val säkeistökysely = remember { mutableStateOf<Säkeistökysely?>(null) }
    // An error set here stays on screen until the user dismisses its alert.
    val virhe = remember { mutableStateOf<Syötevirhe?>(null) }
    // Käynnissä oleva tunnistus, jotta sen voi perua näkymää suljettaessa.
    val työ = remember { mutableStateOf<Job?>(null) }

    // Keyed on palvelu, alue, tuo and sulje so the lambda is rebuilt when the caller passes new
    // callbacks, instead of calling stale ones captured earlier.
    val aloita: (Kuvatiedosto) -> Unit = remember(palvelu, alue, tuo, sulje) { p@{ tiedosto ->
        if (palvelu == null) return@p
        // Set before launching so the progress view appears at once, before the first callback
        // from the service.
        vaihe.value = Nuottikuva.Vaihe.lähetetään
        // Kept so that päätä can cancel the recognition when the dialog is closed mid-run.
        työ.value = alue.launch {
            try {
                // Progress updates are dropped once vaihe is null, so a late callback cannot bring
                // the progress view back.
                val (tunnistus, löydetyt) = tunnista(palvelu, tiedosto) { uusi ->
                    if (vaihe.value != null) vaihe.value = uusi
                }
                // Built here but not run; tuo receives it together with the song.
                val siivoa = { poistaTaustalla(palvelu, tunnistus.työ) }
                // With no extra verses the song is imported and the view closes right away.
                // Otherwise vaihe stays set, so the progress view remains behind the verse
                // question.
                if (löydetyt.isEmpty()) {
                    tuo(tunnistus.kappale, siivoa)
                    sulje()
                } else {
                    säkeistökysely.value = Säkeistökysely(tunnistus.kappale, löydetyt, siivoa)
                }
            } catch (e: Syötevirhe) {
                // Clearing the step returns the body to the source choice underneath the error
                // alert, so the user can try another file.
                vaihe.value = null
                virhe.value = e
            }
        }
    } }

    // Peruu kesken olevan tunnistuksen ja sulkee näkymän.
    val päätä = {
        työ.value?.cancel()
        sulje()
    }

    // The pickers report a chosen file to aloita and pass their own failures into virhe, so they
    // use the same error alert as recognition.
    val lähteet = rememberKuvalähteet(aloita) { virhe.value = it }

    // usePlatformDefaultWidth = false lets the Scaffold fill the screen. Dismissing the dialog
    // goes through päätä and cancels any running job.
    Dialog(
        onDismissRequest = päätä,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        TextButton(onClick = päätä, modifier = Modifier.testTag("nuottikuva.peruuta")) {
                            Text("‹")
                        }
                    },
                )
            },
        ) { reunat ->
            Column(
                modifier = Modifier.fillMaxSize().padding(reunat).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Precedence is progress first, then the not-configured notice, then the source
                // buttons.
                val nykyinen = vaihe.value
                if (nykyinen != null) {
                    Edistyminen(nykyinen)
                } else if (palvelu == null) {
                    // Tunnistuspalvelua ei ole määritetty.
                    Icon(Icons.Outlined.CloudOff, contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(stringResource(Res.string.omr_not_configured),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.testTag("nuottikuva.eiMääritetty"))
                    Text(stringResource(Res.string.omr_not_configured_hint),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center)
                } else {
                    Valinta(lähteet)
                }
            }
        }
    }

    // Tunnistus löysi lisäsäkeistöjä: kysytään, miten ne tuodaan.
    säkeistökysely.value?.let { kysely ->
        val käytä = { valinta: Säkeistövalinta ->
            säkeistökysely.value = null
            tuo(kysely.käytä(valinta), kysely.siivoa)
            sulje()
        }
        // Every choice clears the question first, then imports kysely.käytä(valinta) with the same
        // siivoa and closes the view. Dismissing the alert counts as vainEnsimmäinen.
        AlertDialog(
            onDismissRequest = { käytä(Säkeistövalinta.vainEnsimmäinen) },
            title = { Text(stringResource(Res.string.extra_verses_found, kysely.säkeistöt.size)) },
            text = { Text(stringResource(Res.string.extra_verses_question)) },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton(onClick = { käytä(Säkeistövalinta.samoillaNuoteilla) }) {
                        Text(stringResource(Res.string.extra_verses_same_notes))
                    }
                    TextButton(onClick = { käytä(Säkeistövalinta.tekstinä) }) {
                        Text(stringResource(Res.string.extra_verses_as_text))
                    }
                    TextButton(onClick = { käytä(Säkeistövalinta.vainEnsimmäinen) }) {
                        Text(stringResource(Res.string.extra_verses_first_only))
                    }
                }
            },
        )
    }

    // The error alert shows viesti as its title and adds ohje as body text only when ohje is
    // non-null. Both "OK" and dismissal clear virhe.
    val näkyvä = virhe.value
    if (näkyvä != null) {
        AlertDialog(
            onDismissRequest = { virhe.value = null },
            title = { Text(käännä(näkyvä.viesti)) },
            text = { näkyvä.ohje?.let { ohje -> Text(käännä(ohje)) } },
            confirmButton = { TextButton(onClick = { virhe.value = null }) { Text("OK") } },
        )
    }
}

/**
 * Shows the intro text and the source buttons. The scan and photos buttons appear only when
 * lähteet provides them, while the file button is always present.
 */
@Composable
private fun Valinta(lähteet: Kuvalähteet) {
    Icon(Icons.Outlined.LibraryMusic, contentDescription = null,
        modifier = Modifier.size(48.dp),
        tint = MaterialTheme.colorScheme.primary)
    Text(stringResource(Res.string.omr_intro),
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 420.dp))

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        lähteet.skannaa?.let { skannaa ->
            Button(onClick = skannaa, modifier = Modifier.testTag("nuottikuva.skannaa")) {
                Text(stringResource(Res.string.omr_scan))
            }
        }
        lähteet.kuvista?.let { kuvista ->
            OutlinedButton(onClick = kuvista, modifier = Modifier.testTag("nuottikuva.kuvista")) {
                Text(stringResource(Res.string.omr_from_photos))
            }
        }
        OutlinedButton(onClick = lähteet.tiedostosta, modifier = Modifier.testTag("nuottikuva.tiedostosta")) {
            Text(stringResource(Res.string.omr_from_file))
        }
    }

    Text(
        stringResource(Res.string.omr_privacy, 10),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.widthIn(max = 420.dp),
    )
}

/**
 * Lähetetään shows an indeterminate spinner, and tunnistetaan shows a determinate bar with its
 * percentage.
 */
@Composable
private fun Edistyminen(vaihe: Nuottikuva.Vaihe) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (vaihe) {
            Nuottikuva.Vaihe.lähetetään -> {
                CircularProgressIndicator()
                Text(stringResource(Res.string.sending))
            }
            is Nuottikuva.Vaihe.tunnistetaan -> {
                // The percentage is scaled to the 0–1 range the indicator expects; for example, 45
                // becomes 0.45.
                LinearProgressIndicator(
                    progress = { vaihe.prosenttia / 100f },
                    modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth(),
                )
                Text(stringResource(Res.string.recognising_notes, vaihe.prosenttia))
            }
        }
        Text(
            stringResource(Res.string.omr_usually_under_minute),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Tunnistaa kuvan taustalla. Palauttaa tunnistuksen (kappale ja työn tunnus) sekä löydetyt
// lisäsäkeistöt; palvelimen työ poistetaan vasta, kun tulos on otettu käyttöön.
private suspend fun tunnista(
    palvelu: Nuottikuva,
    tiedosto: Kuvatiedosto,
    vaihe: (Nuottikuva.Vaihe) -> Unit,
): Pair<Nuottikuva.Tunnistus, List<Säkeistöt.Säkeistö>> = withContext(Dispatchers.IO) {
    // withContext(Dispatchers.IO) keeps the upload and polling off the main thread. The vaihe
    // callback is therefore invoked from this context.
    coroutineScope {
        // Recognition, verse search and chord completion from the page texts run together.
        tunnistaKoko(tiedosto, palvelu, vaihe)
    }
}

/**
 * Picks the upload file name from the MIME type. Anything other than PDF or PNG, for example
 * "image/heic", becomes "nuotti.jpg".
 */
internal fun nimi(tiedosto: Kuvatiedosto): String = when (tiedosto.mimeTyyppi) {
    "application/pdf" -> "nuotti.pdf"
    "image/png" -> "nuotti.png"
    else -> "nuotti.jpg"
}

/**
 * Runs in a new scope that does not belong to the composition, so the deletion is not cancelled
 * when the dialog closes or päätä cancels työ.
 */
private fun poistaTaustalla(palvelu: Nuottikuva, työ: String) {
    CoroutineScope(Dispatchers.IO).launch { palvelu.poista(työ) }
}
