/*
 * Builds the start screen, which lists the songs in the library and offers ways to create, open or
 * import a song. Every path into a song goes through the library first: `kirjasto.lisää` returns a
 * string that is handed to `avaa`. The song list is a snapshot of `kirjasto.kappaleet()` held in
 * Compose state. It is refreshed only by explicit reassignment, either here after a confirmed
 * deletion or by grid items through the shared `kappaleetTila`. Several dialogs (delete
 * confirmation, input error, score image, about) are driven by nullable or boolean state and shown
 * whenever that state is set.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.jalvatro.figurenoter.ydin.Syötevirhe

import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.about
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.check_updates
import lanrotix.sovellus.generated.resources.chord_sheet_from_image
import lanrotix.sovellus.generated.resources.chord_sheet_shortcut
import lanrotix.sovellus.generated.resources.copy_suffix
import lanrotix.sovellus.generated.resources.delete_song
import lanrotix.sovellus.generated.resources.delete_song_message
import lanrotix.sovellus.generated.resources.delete_song_title
import lanrotix.sovellus.generated.resources.new_song
import lanrotix.sovellus.generated.resources.ok
import lanrotix.sovellus.generated.resources.open
import lanrotix.sovellus.generated.resources.settings
import lanrotix.sovellus.generated.resources.songs
import lanrotix.sovellus.generated.resources.untitled_song

import org.jetbrains.compose.resources.stringResource

/**
 * Aloitusnäkymä: kappalekirjasto, uuden kappaleen luonti ja tiedoston avaus.
 */
@Composable
fun Aloitusnakyma(
    kirjasto: Kappalekirjasto,
    avaa: (String) -> Unit,
) {
    // The state object itself is kept as well as the delegate so it can be passed to each grid
    // item. Items can then replace the list, for example after copying, without their own call
    // into `kirjasto.kappaleet()`.
    val kappaleetTila = remember { mutableStateOf(kirjasto.kappaleet()) }
    var kappaleet by kappaleetTila
    // Holds the last input error from opening a file. A non-null value shows the error dialog
    // below, and dismissing it resets the value to null.
    var virhe by remember { mutableStateOf<Syötevirhe?>(null) }
    // Poistettava kappale tunnistetaan polulla; vahvistusdialogi näyttää sen nimen.
    val poistettavaTila = remember { mutableStateOf<KirjastonKappale?>(null) }
    // Like the list state, the holder is passed to grid items so an item can request deletion by
    // setting it, which opens the confirmation dialog here.
    var poistettava by poistettavaTila

    // Kopion nimeen lisättävä pääte.
    val kopiopääte = stringResource(Res.string.copy_suffix)

    // The dialog exists only while a song is pending deletion. Every exit path (confirm, cancel,
    // dismiss) clears `poistettava` so the dialog closes.
    poistettava?.let { kappale ->
        val nimi = kappale.nimi.ifEmpty { stringResource(Res.string.untitled_song) }
        // On confirm, the order is delete by path, reload the list from the library, then clear
        // the pending song. Without the reload, the deleted song's card would stay in the grid.
        AlertDialog(
            onDismissRequest = { poistettava = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        kirjasto.poista(kappale.polku)
                        kappaleet = kirjasto.kappaleet()
                        poistettava = null
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                    modifier = Modifier.testTag("aloitus.poista.vahvista"),
                ) { Text(stringResource(Res.string.delete_song)) }
            },
            dismissButton = {
                TextButton(onClick = { poistettava = null }) { Text(stringResource(Res.string.cancel)) }
            },
            title = { Text(stringResource(Res.string.delete_song_title)) },
            text = { Text(stringResource(Res.string.delete_song_message, nimi)) },
        )
    }

    // Nuottikuvasta luotu kappale lisätään kirjastoon ja avataan.
    var nuottikuvaAuki by remember { mutableStateOf(false) }
    // While the flag is set, the score-image screen is composed. Its close callback clears the
    // flag, and its import callback first opens the library path of the new song and only then
    // runs the cleanup callback it was given.
    if (nuottikuvaAuki) {
        NuottikuvaNakyma(
            tuo = { kappale, siivoa ->
                avaa(kirjasto.lisää(kappale))
                siivoa()
            },
            sulje = { nuottikuvaAuki = false },
        )
    }

    // Avattu tiedosto lisätään kirjastoon ja avataan.
    val raidanOletusnimi = raidanOletusnimet()
    // Both name sources are read here during composition and captured by the chooser callback,
    // which then uses them when a file is converted.
    val rummunNimi = rumpujenNimet()
    // The callback converts the chosen file into a song, stores it in the library and opens it.
    val avaaTiedosto = rememberTiedostonValitsin({ tiedosto ->
        try {
            // If conversion fails with `Syötevirhe`, nothing is added to the library and `avaa` is
            // not called.
            avaa(kirjasto.lisää(avaaKappaleeksi(tiedosto, raidanOletusnimi, rummunNimi)))
        } catch (e: Syötevirhe) {
            // Only `Syötevirhe` is caught and shown to the user; any other exception leaves this
            // callback uncaught.
            virhe = e
        }
    })

    // The error's message becomes the dialog title. The body is shown only when the error carries
    // a non-null `ohje`, so an error without it gives a dialog with a title and OK button only.
    virhe?.let { e ->
        AlertDialog(
            onDismissRequest = { virhe = null },
            confirmButton = {
                TextButton(onClick = { virhe = null }) {
                    Text(stringResource(Res.string.ok))
                }
            },
            title = { Text(käännä(e.viesti)) },
            text = { e.ohje?.let { Text(käännä(it)) } },
        )
    }

    // Controls the about screen, which closes itself through `sulje`.
    var tietojaAuki by remember { mutableStateOf(false) }
    if (tietojaAuki) {
        TietojaNakyma(sulje = { tietojaAuki = false })
    }

    // `null`: päivitystarkistusta ei ole, jolloin nappi puuttuu.
    val tarkistaPäivitykset = rememberPäivitystentarkistus()

    // The top bar has no title, only action icons: update check (when available), settings with a
    // tooltip and shortcut hint, and about.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    tarkistaPäivitykset?.let {
                        IconButton(
                            onClick = it,
                            modifier = Modifier.testTag("aloitus.paivitykset"),
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = stringResource(Res.string.check_updates))
                        }
                    }
                    Vihje(
                        teksti = stringResource(Res.string.settings),
                        pikanäppäin = "Ctrl ,",
                    ) {
                        // The settings button shows `Vihje` with the settings label and the "Ctrl
                        // ," text; clicking it calls `Asetusnäkymä.avaa()` directly.
                        IconButton(onClick = { Asetusnäkymä.avaa() }, modifier = Modifier.testTag("aloitus.asetukset")) {
                            Icon(Icons.Default.Settings, contentDescription = stringResource(Res.string.settings))
                        }
                    }
                    IconButton(
                        onClick = { tietojaAuki = true },
                        modifier = Modifier.testTag("aloitus.tietoja"),
                    ) {
                        Icon(Icons.Default.Info, contentDescription = stringResource(Res.string.about))
                    }
                },
            )
        },
    ) { reunat ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(reunat)
                .padding(horizontal = 24.dp),
        ) {
            // The action buttons wrap onto further rows when the width is too small, with 12 dp
            // between buttons and 8 dp between rows.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Creates a new song with `Uudetkappaleet.uusi()`, adds it to the library and
                // opens the returned path in one step.
                FilledTonalButton(
                    onClick = { avaa(kirjasto.lisää(Uudetkappaleet.uusi())) },
                    modifier = Modifier.testTag("aloitus.uusiKappale"),
                ) {
                    // The description is null because the text label next to the icon already
                    // names the action.
                    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text(stringResource(Res.string.new_song))
                }
                OutlinedButton(
                    onClick = avaaTiedosto,
                    modifier = Modifier.testTag("aloitus.avaa"),
                ) {
                    Icon(Icons.Default.FolderOpen, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text(stringResource(Res.string.open))
                }
                // The chord-sheet request is issued before the new empty song is added and opened.
                OutlinedButton(
                    onClick = {
                        // Pyydetään sointulappu kuvasta ja avataan uusi kappale.
                        Aloitustoiminto.pyydäSointulappuKuvasta()
                        avaa(kirjasto.lisää(Uudetkappaleet.uusi()))
                    },
                    modifier = Modifier.testTag("aloitus.sointulappu"),
                ) {
                    Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(6.dp))
                    Text(stringResource(Res.string.chord_sheet_shortcut))
                }
                // The score-image button is composed only when `Omr.käytettävissä` is true.
                if (Omr.käytettävissä) {
                    // The dialog flag is set only inside the lambda given to `Lisenssit.vaadi`, so
                    // the screen opens only if that call runs the lambda.
                    OutlinedButton(
                        onClick = {
                            // Nuottikuva vaatii lisenssin.
                            Lisenssit.vaadi(Lukittava.nuotitKuvasta) { nuottikuvaAuki = true }
                        },
                        modifier = Modifier.testTag("aloitus.nuottikuva"),
                    ) {
                        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.size(6.dp))
                        Text(stringResource(Res.string.chord_sheet_from_image))
                    }
                }
            }

            Spacer(Modifier.size(24.dp))

            // The heading sits 24 dp below the buttons, with 8 dp to the grid.
            Text(stringResource(Res.string.songs), style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.size(8.dp))

            // Uses as many columns as fit at 220 dp minimum width, counting the 12 dp gaps. For
            // example, a 500 dp area gives (500 + 12) / (220 + 12) ≈ 2.2, so 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(220.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by path, so an item's state follows its song when others are
                // deleted or added. Paths must be unique, because the grid rejects duplicate keys.
                // Each item gets the whole list and its index, and the open callback ignores a
                // null path.
                itemsIndexed(kappaleet, key = { _, kappale -> kappale.polku }) { i, _ ->
                    AloitusnakymaKappaleItem(kappaleet, { polku -> polku?.let(avaa) }, kirjasto, kopiopääte, kappaleetTila, poistettavaTila, i)
                }
            }
        }
    }
}
