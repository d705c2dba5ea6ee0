/*
 * Shows one library song as a card in a lazy grid, with its name, last-edit date and an options
 * menu. A tap passes the song and `avaa` to the handler built by AvaaKappale. A long press on the
 * card, or the menu button, acts on one remembered `valikko` flag through AvaaValikko and
 * AvaaValikkoSisalla. The DropdownMenu is shown only while that flag is true. The menu items get
 * the library, the copy suffix and the shared `kappaleet` and `poistettava` states, so menu
 * actions can change state held by the start view.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.untitled_song
import org.jetbrains.compose.resources.stringResource

/**
 * Each grid item keeps its own remembered menu flag, so opening one card's menu does not open
 * another's.
 */
@Composable
internal fun LazyGridItemScope.AloitusnakymaKappaleItem(
    items: List<KirjastonKappale>,
    avaa: (String?) -> Unit,
    kirjasto: Kappalekirjasto,
    kopiopääte: String,
    kappaleet: MutableState<List<KirjastonKappale>>,
    poistettava: MutableState<KirjastonKappale?>,
    index: Int,
) {
    // The index must be within items; an index out of range throws.
    val k = items[index]
    // Napautus avaa kappaleen, pitkä painallus avaa kappaleen valikon.
    val valikko = remember { mutableStateOf(false) }
    // The test tag uses the song's name, so two songs with the same name share a tag.
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onLongClick = AvaaValikko(valikko),
                onClick = AvaaKappale(avaa, k),
            )
            .testTag("aloitus.kappale.${k.nimi}")
    ) {
        // The long press sets this menu flag, which is passed on for the content to use.
        AloitusnakymaKappaleSisalto(k, valikko, kirjasto, kopiopääte, kappaleet, poistettava)
    }
}

/** Kortin sisältö: nimi ja muokkauspäivä sekä valikko, josta kappale kopioidaan tai poistetaan. */
@Composable
private fun AloitusnakymaKappaleSisalto(
    k: KirjastonKappale,
    valikko: MutableState<Boolean>,
    kirjasto: Kappalekirjasto,
    kopiopääte: String,
    kappaleet: MutableState<List<KirjastonKappale>>,
    poistettava: MutableState<KirjastonKappale?>,
) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text column takes all width left by the menu button, so a long name wraps instead of
        // pushing the button out.
        Column(Modifier.weight(1f)) {
            // An empty name shows the untitled-song string, and the title is cut to two lines.
            Text(k.nimi.ifEmpty { stringResource(Res.string.untitled_song) }, style = MaterialTheme.typography.titleMedium, maxLines = 2)
            // `muokattu` is read as epoch milliseconds and shown as a localized medium date in the
            // system time zone; for example, 0 shows as 1 Jan 1970 in a UTC zone but as 31 Dec
            // 1969 west of UTC.
            Text(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(k.muokattu)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The Box anchors the dropdown to the menu button's position.
        Box {
            IconButton(onClick = AvaaValikkoSisalla(valikko), modifier = Modifier.testTag("aloitus.kappale.${k.nimi}.valikko")) {
                Icon(Icons.Default.MoreVert, contentDescription = null)
            }
            // Dismissing the menu, by tapping outside or pressing back, goes through SuljeValikko
            // with the same flag that opens it.
            DropdownMenu(expanded = valikko.value, onDismissRequest = SuljeValikko(valikko)) {
                // DropdownValikko returns a function that takes the menu's column scope, and it is
                // called here with `this`.
                DropdownValikko(kirjasto, k, kopiopääte, valikko, kappaleet, poistettava)(this)
            }
        }
    }
}
