package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.about_app_copyright
import lanrotix.sovellus.generated.resources.about_close
import lanrotix.sovellus.generated.resources.about_development_build
import lanrotix.sovellus.generated.resources.about_google_terms
import lanrotix.sovellus.generated.resources.about_hide_license
import lanrotix.sovellus.generated.resources.about_lgpl_note
import lanrotix.sovellus.generated.resources.about_lgpl_source
import lanrotix.sovellus.generated.resources.about_open_license_page
import lanrotix.sovellus.generated.resources.about_open_source
import lanrotix.sovellus.generated.resources.about_open_source_hint
import lanrotix.sovellus.generated.resources.about_open_website
import lanrotix.sovellus.generated.resources.about_show_license
import lanrotix.sovellus.generated.resources.about_title
import lanrotix.sovellus.generated.resources.about_version
import lanrotix.sovellus.generated.resources.app_name
import lanrotix.sovellus.generated.resources.figurenotes_credits
import org.jetbrains.compose.resources.stringResource

/**
 * Appends the build label in parentheses only when one is given. For example, versio "1.2" with
 * käännös "45" gives "1.2 (45)", while a null or empty käännös gives just "1.2".
 */
fun versioJaKäännös(versio: String, käännös: String?): String =
    if (käännös.isNullOrEmpty()) versio else "$versio ($käännös)"

/**
 * The dialog calls sulje both when it is dismissed by the platform (back or an outside tap) and
 * when the top-bar close button is pressed, so the caller must stop showing the dialog in either
 * case.
 */
@Composable
fun TietojaNakyma(sulje: () -> Unit) {
    // versio may be null, and the version line then shows the development-build label instead.
    val versio = rememberSovellusversio()
    // remember has no keys, so the platform's component list is built once while the dialog stays
    // in composition rather than on every recomposition.
    val komponentit = remember {
        Kolmannenosapuolenkomponentit.alustalle(nykyinenAlustalaji)
    }
    Dialog(
        onDismissRequest = sulje,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize().testTag("tietoja"),
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(Res.string.about_title)) },
                    actions = {
                        TextButton(
                            onClick = sulje,
                            modifier = Modifier.padding(end = 8.dp).testTag("tietoja.sulje"),
                        ) { Text(stringResource(Res.string.about_close)) }
                    },
                )
            },
        ) { reunat ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(reunat),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The header is a single lazy item, so it scrolls away together with the cards
                // rather than staying pinned.
                item {
                    Column(
                        modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth()
                            .padding(horizontal = 24.dp, vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(stringResource(Res.string.app_name), style = MaterialTheme.typography.headlineSmall)
                        Text(stringResource(Res.string.about_version, versio ?: stringResource(Res.string.about_development_build)))
                        Text(stringResource(Res.string.about_app_copyright), style = MaterialTheme.typography.bodyMedium)
                        Text(
                            stringResource(Res.string.figurenotes_credits),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        HorizontalDivider(Modifier.padding(vertical = 12.dp))
                        Text(stringResource(Res.string.about_open_source), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(Res.string.about_open_source_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The Google terms line is shown only on Android.
                        if (nykyinenAlustalaji == Alustalaji.android) {
                            Text(stringResource(Res.string.about_google_terms), style = MaterialTheme.typography.bodySmall)
                        }
                        // This note appears once if at least one component is vaihdettava; each
                        // such card also shows its own source line when opened.
                        if (komponentit.any { it.vaihdettava }) {
                            Text(stringResource(Res.string.about_lgpl_note), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // Component names serve as lazy-list keys, so they must be unique within the list,
                // because duplicate keys make LazyColumn throw. Keying also keeps each card's open
                // state attached to the same component.
                items(komponentit, key = { it.nimi }) { komponentti ->
                    Komponenttikortti(
                        komponentti,
                        Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 24.dp),
                    )
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * The whole header row toggles auki, and auki is remembered separately for each card. The chevron
 * icon and its content description both follow auki.
 */
@Composable
private fun Komponenttikortti(komponentti: Komponentti, modifier: Modifier) {
    var auki by remember { mutableStateOf(false) }
    val linkit = LocalUriHandler.current
    val lisenssi = komponentti.lisenssi
    OutlinedCard(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { auki = !auki }
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("tietoja.komponentti.${komponentti.nimi}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(komponentti.nimi, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Text(
                    komponentti.tekijä,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(lisenssi.nimi, style = MaterialTheme.typography.bodySmall)
            }
            Icon(
                if (auki) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = stringResource(if (auki) Res.string.about_hide_license else Res.string.about_show_license),
            )
        }
        // The opened section holds a website button and, only when there is no bundled license
        // file, a license-page button. After these come the source note for vaihdettava
        // components, then each notice text, then the license text.
        if (auki) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // runCatching discards any exception from openUri, for example when no handler
                    // exists for the address, so a tap cannot crash the dialog.
                    TextButton(onClick = { runCatching { linkit.openUri(komponentti.osoite) } }) {
                        Text(stringResource(Res.string.about_open_website))
                    }
                    // When the license has a bundled file, its text is shown inline further down,
                    // so the external page button is left out.
                    if (lisenssi.tiedosto == null) {
                        TextButton(onClick = { runCatching { linkit.openUri(lisenssi.osoite) } }) {
                            Text(stringResource(Res.string.about_open_license_page))
                        }
                    }
                }
                if (komponentti.vaihdettava) {
                    Text(
                        stringResource(Res.string.about_lgpl_source, komponentti.osoite),
                        modifier = Modifier.padding(bottom = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Each notice and the license file gets its own Lisenssiteksti, and each of them
                // loads its text independently.
                komponentti.ilmoitukset.forEach { Lisenssiteksti(it) }
                lisenssi.tiedosto?.let { Lisenssiteksti(it) }
            }
        }
    }
}

/**
 * Shows the text of one packaged file as small monospace text that the user can select and copy.
 */
@Composable
private fun Lisenssiteksti(tiedosto: String) {
    // Keying remember on tiedosto resets the text to empty when the file changes, instead of
    // briefly showing the previous file's text. It stays empty until loading finishes.
    var teksti by remember(tiedosto) { mutableStateOf("") }
    // The read runs in a coroutine tied to this composable. It restarts when tiedosto changes and
    // is cancelled if the card is closed before it finishes.
    LaunchedEffect(tiedosto) { teksti = lueLisenssiteksti(tiedosto) }
    SelectionContainer {
        Text(
            teksti,
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

/**
 * Reads the packaged resource at the given path and decodes its bytes as UTF-8, which is
 * decodeToString's default. Any failure from readBytes is not caught here.
 */
suspend fun lueLisenssiteksti(tiedosto: String): String =
    Res.readBytes(tiedosto).decodeToString()
