package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
private fun LazyGridItemScope.AloitusnakymaKappaleItem(
    items: List<KirjastonKappale>,
    avaa: (KirjastonKappale) -> Unit,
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
                onLongClick = { valikko.value = true },
                onClick = { avaa(k) },
            )
            .testTag("aloitus.kappale.${k.nimi}")
    ) {
        // The long press sets this menu flag, which is passed on for the content to use.
        AloitusnakymaKappaleSisalto(k, valikko, kirjasto, kopiopääte, kappaleet, poistettava)
    }
}
