/*
 * Builds the two entries of one song's dropdown menu, copy and mark for deletion, as a composable
 * that is called with the menu's column scope. The class holds the library, the song, a copy
 * suffix and three shared state holders: the menu-open flag, the song list and the song pending
 * deletion. It hands these to KopioiKappale and ValitsePoistettava, whose objects become the click
 * handlers.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.copy_song
import lanrotix.sovellus.generated.resources.delete_song
import org.jetbrains.compose.resources.stringResource

internal class DropdownValikko(
    private val kirjasto: Kappalekirjasto,
    private val k: KirjastonKappale,
    private val kopiopääte: String,
    private val valikko: MutableState<Boolean>,
    private val kappaleet: MutableState<List<KirjastonKappale>>,
    private val poistettava: MutableState<KirjastonKappale?>
) {
    // Kappaleen valikon sisältö: kopiointi ja poistettavaksi valinta
    @Composable
    operator fun invoke(valikonAlue: ColumnScope) {
        // The copy handler is remembered with kirjasto, k and kopiopääte as keys, so a new one is
        // built only when one of them changes. The state holders it uses come from the call that
        // built it.
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.copy_song)) },
            onClick = remember(kirjasto, k, kopiopääte) {
                // The object is passed straight as onClick, so KopioiKappale must be callable with
                // no arguments and return Unit.
                KopioiKappale(kirjasto, k, kopiopääte, valikko, kappaleet)
            },
            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) }
        )
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.delete_song)) },
            onClick = remember(k) {
                // This handler is keyed on k alone, so it keeps the valikko and poistettava it
                // captured until the song changes.
                ValitsePoistettava(k, valikko, poistettava)
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    }
}
