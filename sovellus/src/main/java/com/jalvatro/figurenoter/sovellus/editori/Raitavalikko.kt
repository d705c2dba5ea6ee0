/*
 * Adds, selects, moves, renames, re-voices and deletes the tracks of a song, and draws the track
 * menu and dialogs that trigger these actions. The Editori extensions change the song only through
 * muuta, then adjust tila so that its raita and kohdistin still fit the changed song. Raitavalikko
 * is a dropdown with two views, a track list and one track's settings, switched by local state
 * without closing the menu. Renaming, and deleting a track that has notes, set tila.raitapyyntö;
 * Raitadialogit draws the matching dialog and suljeRaitadialogi clears it. Track 0 is never moved
 * or deleted.
 */
package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.sovellus.Vihje
import com.jalvatro.figurenoter.sovellus.käännä
import com.jalvatro.figurenoter.sovellus.käännäRaidanNimi
import com.jalvatro.figurenoter.sovellus.rumpujenNimet
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kohdistin
import com.jalvatro.figurenoter.ydin.Rumpu
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.asetaSoitin
import com.jalvatro.figurenoter.ydin.asetaVoimakkuus
import com.jalvatro.figurenoter.ydin.lisääRaita
import com.jalvatro.figurenoter.ydin.lisääRumpukomppi
import com.jalvatro.figurenoter.ydin.loppu
import com.jalvatro.figurenoter.ydin.nimeäRaita
import com.jalvatro.figurenoter.ydin.poistaRaita
import com.jalvatro.figurenoter.ydin.raidanNimi
import com.jalvatro.figurenoter.ydin.raidanSoitin
import com.jalvatro.figurenoter.ydin.raidanVoimakkuus
import com.jalvatro.figurenoter.ydin.raitana
import com.jalvatro.figurenoter.ydin.raitoja
import com.jalvatro.figurenoter.ydin.rajattu
import com.jalvatro.figurenoter.ydin.siirräRaitaa
import com.jalvatro.figurenoter.ydin.tapahtumat
import com.jalvatro.figurenoter.ydin.voimakkuusvaihtoehdot
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.add_drum_track
import lanrotix.sovellus.generated.resources.add_track
import lanrotix.sovellus.generated.resources.cancel
import lanrotix.sovellus.generated.resources.delete_track
import lanrotix.sovellus.generated.resources.delete_song
import lanrotix.sovellus.generated.resources.instrument
import lanrotix.sovellus.generated.resources.melody
import lanrotix.sovellus.generated.resources.move_track_down
import lanrotix.sovellus.generated.resources.move_track_up
import lanrotix.sovellus.generated.resources.ok
import lanrotix.sovellus.generated.resources.percent_value
import lanrotix.sovellus.generated.resources.rename_track
import lanrotix.sovellus.generated.resources.track_name
import lanrotix.sovellus.generated.resources.tracks
import lanrotix.sovellus.generated.resources.volume
import org.jetbrains.compose.resources.stringResource
import kotlin.math.roundToInt

/** Lisää kuvionuottikappaleeseen uuden raidan ja valitsee sen. */
internal fun Editori.lisääRaita(nimi: String, melodianNimi: String) {
    // Only kuvionuotti songs have extra tracks; for any other kind of song this does nothing.
    if (kappale.laji != Kappalelaji.kuvionuotti) return
    var uusi: Int? = null
    // Kappale.lisääRaita returns a pair of the new song and the new track's index; the index is
    // kept in uusi and only the song is handed back to muuta.
    muuta { it.lisääRaita(nimi, melodianNimi).also { (_, indeksi) -> uusi = indeksi }.first }
    // If the lambda never ran, uusi is still null and no track is selected.
    uusi?.let { valitseRaita(it) }
    // This runs after valitseRaita, so the cursor that valitseRaita clamped is replaced by a fresh
    // Kohdistin().
    tila = tila.copy(kohdistin = Kohdistin())
}

/**
 * Works like lisääRaita, but the nimi function turns each Rumpu into a label; it defaults to
 * Rumpu::nimi, and the menu passes translated names.
 */
internal fun Editori.lisääRumpukomppi(melodianNimi: String, nimi: (Rumpu) -> String = Rumpu::nimi) {
    if (kappale.laji != Kappalelaji.kuvionuotti) return
    var uusi: Int? = null
    muuta {
        it.lisääRumpukomppi(melodianNimi, nimi)
            .also { (_, indeksi) -> uusi = indeksi }.first
    }
    // Unlike lisääRaita, the cursor is left alone when no index came back.
    val valittu = uusi ?: return
    valitseRaita(valittu)
    tila = tila.copy(kohdistin = Kohdistin())
}

/**
 * Does nothing for the track that is already active or for an index past the last track. A missing
 * cursor starts at the end of the new track, the cursor is clamped to that track, and the notes
 * panel is shown.
 */
internal fun Editori.valitseRaita(raita: Int) {
    if (raita == tila.raita || raita >= kappale.raitoja) return
    val raidalla = kappale.raitana(raita)
    val kohdistin = tila.kohdistin ?: raidalla.loppu
    tila = tila.copy(
        raita = raita,
        kohdistin = raidalla.rajattu(kohdistin),
        paneeli = Paneeli.sävelet,
    )
}

/** Vaihtaa aktiivista raitaa suunnan verran. Palauttaa false, jos kappaleessa on vain yksi raita. */
internal fun Editori.vaihdaRaitaa(suunta: Int): Boolean {
    // With a single track there is nothing to switch to; the false result tells the caller so.
    if (kappale.raitoja <= 1) return false
    // The target is clamped to the ends rather than wrapping: with 3 tracks, active 2 and suunta
    // +1, uusi is 2.
    val uusi = (tila.raita + suunta).coerceIn(0, kappale.raitoja - 1)
    // At an end nothing changes, but true is still returned because switching is possible in
    // general.
    if (uusi == tila.raita) return true
    val raidalla = kappale.raitana(uusi)
    val kohdistin = tila.kohdistin ?: raidalla.loppu
    tila = tila.copy(raita = uusi, kohdistin = raidalla.rajattu(kohdistin))
    return true
}

/** Siirtää raitaa suunnan verran. Ensimmäinen raita pysyy paikallaan. */
internal fun Editori.siirräRaitaa(raita: Int, suunta: Int) {
    val kohde = raita + suunta
    // Both the track and its target must lie in 1 to raitoja - 1, so track 0 stays first and
    // nothing moves past the end: with 4 tracks, moving track 3 by +1 gives kohde 4 and returns.
    if (raita <= 0 || kohde <= 0 || kohde >= kappale.raitoja) return
    muuta { it.siirräRaitaa(raita, suunta) }
    tila = tila.copy(kohdistin = tila.kohdistin?.let { raidalla.rajattu(it) })
}

/**
 * Pyytää poistamaan raidan. Jos raidalla on säveliä, poisto vahvistetaan dialogissa; tyhjä raita
 * poistetaan heti.
 */
internal fun Editori.pyydäRaidanPoisto(raita: Int) {
    // Track 0 cannot be deleted.
    if (raita <= 0) return
    // Scans every bar for a Sävel on this track; other kinds of events do not count as content.
    val säveliä = kappale.tahdit.any { tahti ->
        tahti.tapahtumat(raita).any { it is Sävel }
    }
    // A non-empty track only gets a request, which Raitadialogit shows as a confirmation dialog;
    // its OK button then calls poistaRaita.
    if (säveliä) tila = tila.copy(raitapyyntö = Raitapyyntö.poista(raita))
    else poistaRaita(raita)
}

/**
 * Ignores track 0 and indices past the last track.
 */
internal fun Editori.poistaRaita(raita: Int) {
    if (raita <= 0 || raita >= kappale.raitoja) return
    // The new active index is worked out before the removal because later tracks shift down by
    // one. With tracks 0 to 3: active 3 and deleting 1 gives 2; deleting the active track 2 gives
    // 1; active 0 stays 0.
    val aktiivinen = when {
        tila.raita == raita -> raita - 1
        tila.raita > raita -> tila.raita - 1
        else -> tila.raita
    }
    muuta { it.poistaRaita(raita) }

    // Reads kappale after muuta, so the bound uses the reduced track count.
    val uusi = aktiivinen.coerceAtMost(kappale.raitoja - 1)
    val raidalla = kappale.raitana(uusi)
    // An existing cursor is clamped to the track that is now active; a missing cursor stays
    // missing.
    tila = tila.copy(
        raita = uusi,
        kohdistin = tila.kohdistin?.let { raidalla.rajattu(it) },
    )
}

internal fun Editori.asetaRaidanSoitin(raita: Int, soitin: Soitin) {
    // When the instrument is already set, muuta is not called at all.
    if (kappale.raidanSoitin(raita) == soitin) return
    muuta { it.asetaSoitin(raita, soitin) }
}

internal fun Editori.asetaRaidanVoimakkuus(raita: Int, voimakkuus: Double) {
    // Compared with exact Double equality; the menu only offers values from voimakkuusvaihtoehdot,
    // so re-picking the current value matches and skips muuta.
    if (kappale.raidanVoimakkuus(raita) == voimakkuus) return
    muuta { it.asetaVoimakkuus(raita, voimakkuus) }
}

/** Nimeää raidan uudelleen; tyhjä tai ennallaan oleva nimi ei muuta kappaletta. */
internal fun Editori.nimeäRaita(raita: Int, nimi: String) {
    // Leading and trailing spaces are dropped, and a name that is empty or only spaces is ignored.
    val uusi = nimi.trim().takeIf { it.isNotEmpty() } ?: return
    // Compared with the stored name, not the translated display name.
    if (uusi == kappale.raidanNimi(raita)) return
    muuta { it.nimeäRaita(raita, uusi) }
}

/** Raidan nimi käyttöliittymän kielellä. */
@Composable
internal fun Kappale.näytettäväRaidanNimi(raita: Int): String = käännäRaidanNimi(raidanNimi(raita))

/** Voimakkuus kokonaisina prosentteina. */
@Composable
internal fun prosentteina(voimakkuus: Double): String =
    stringResource(Res.string.percent_value, (voimakkuus * 100).roundToInt())

/** Raitalapun teksti: raidan soitin ja voimakkuus. */
@Composable
fun Kappale.raitalapunArvo(raita: Int): String =
    "${käännä(raidanSoitin(raita).nimi)}, ${prosentteina(raidanVoimakkuus(raita))}"

/** Raitavalikko: raitojen lisäys, valinta ja valitun raidan asetukset. */
@Composable
fun Raitavalikko(editori: Editori) {
    // auki says whether the dropdown is open; raita is null for the list view, or the index of the
    // track whose settings are shown.
    var auki by remember { mutableStateOf(false) }
    var raita by remember { mutableStateOf<Int?>(null) }
    val kappale = editori.kappale
    // Default name for a new track: the translated name that raidanNimi gives for index raitoja,
    // one past the last existing track.
    val oletusnimi = käännäRaidanNimi(kappale.raidanNimi(kappale.raitoja))
    val melodianNimi = stringResource(Res.string.melody)
    val rummunNimi = rumpujenNimet()
    Box(contentAlignment = Alignment.TopStart) {
        // The button always opens the list view, even if a track's settings were shown last time.
        Vihje(stringResource(Res.string.tracks)) {
            IconButton(
                onClick = { raita = null; auki = true },
                modifier = Modifier.testTag("raidat"),
            ) { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = stringResource(Res.string.tracks)) }
        }
        DropdownMenu(expanded = auki, onDismissRequest = { auki = false }) {
            // A remembered index that no longer exists, for example after a deletion, falls back
            // to the list view.
            val valittu = raita?.takeIf { it < kappale.raitoja }
            if (valittu == null) {
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.add_track)) },
                    onClick = { auki = false; editori.lisääRaita(oletusnimi, melodianNimi) },
                    modifier = Modifier.testTag("raita-lisaa"),
                    leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(Res.string.add_drum_track)) },
                    onClick = { auki = false; editori.lisääRumpukomppi(melodianNimi, rummunNimi) },
                    modifier = Modifier.testTag("raita-rummut"),
                    leadingIcon = { Icon(Icons.Filled.MusicNote, contentDescription = null) },
                )
                // The track list appears only with more than one track.
                if (kappale.raitoja > 1) {
                    HorizontalDivider()
                    // Tapping a track sets raita and keeps the menu open, so the same menu
                    // switches to that track's settings.
                    repeat(kappale.raitoja) { i ->
                        DropdownMenuItem(
                            text = { Text(kappale.näytettäväRaidanNimi(i)) },
                            onClick = { raita = i },
                            modifier = Modifier.testTag("raidat-$i"),
                            trailingIcon = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
                        )
                    }
                }
            } else {
                // Otsikkorivi palaa raitaluetteloon.
                DropdownMenuItem(
                    text = { Text(kappale.näytettäväRaidanNimi(valittu), style = MaterialTheme.typography.labelLarge) },
                    onClick = { raita = null },
                    leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
                )
                HorizontalDivider()
                // The settings content gets a callback that closes the whole menu.
                RaitaValikonSisalto(editori, valittu) { auki = false }
            }
        }
    }
}

/** Valitun raidan toiminnot: nimeäminen, soitin, voimakkuus, siirto ja poisto. */
@Composable
internal fun RaitaValikonSisalto(editori: Editori, raita: Int, sulje: () -> Unit) {
    // Read once per composition for the move buttons' enabled states.
    val raitoja = editori.kappale.raitoja
    // Holds which setting is expanded, "soitin", "voimakkuus" or null. Keyed by raita, so showing
    // another track starts with both collapsed.
    var auki by remember(raita) { mutableStateOf<String?>(null) }
    // Renaming closes the menu first and then leaves the text entry to the dialog that
    // Raitadialogit draws for the nimeä request.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.rename_track)) },
        onClick = {
            sulje()
            editori.tila = editori.tila.copy(raitapyyntö = Raitapyyntö.nimeä(raita))
        },
        modifier = Modifier.testTag("raita-nimea"),
        leadingIcon = { Icon(Icons.Filled.Edit, contentDescription = null) },
    )
    Valintakohta(
        otsikko = stringResource(Res.string.instrument),
        arvo = käännä(editori.kappale.raidanSoitin(raita).nimi),
        kuvake = Icons.Filled.Piano,
        auki = auki == "soitin",
        tunniste = "raita-soitin",
        avaa = { auki = if (auki == "soitin") null else "soitin" },
    ) {
        // One option per Soitin entry, with a check mark on the track's current instrument.
        for (soitin in Soitin.entries) {
            Vaihtoehto(
                nimi = käännä(soitin.nimi),
                valittu = soitin == editori.kappale.raidanSoitin(raita),
                tunniste = "raita-soitin-${soitin.name}",
            ) {
                // Picking an option closes the whole menu, not just the expanded list.
                sulje()
                editori.asetaRaidanSoitin(raita, soitin)
            }
        }
    }
    Valintakohta(
        otsikko = stringResource(Res.string.volume),
        arvo = prosentteina(editori.kappale.raidanVoimakkuus(raita)),
        kuvake = Icons.AutoMirrored.Filled.VolumeUp,
        auki = auki == "voimakkuus",
        tunniste = "raita-voimakkuus",
        avaa = { auki = if (auki == "voimakkuus") null else "voimakkuus" },
    ) {
        // The offered volumes come only from voimakkuusvaihtoehdot, so no free value can be
        // entered here.
        for (voimakkuus in voimakkuusvaihtoehdot) {
            // The test tag uses the rounded percentage, for example 0.8 gives
            // "raita-voimakkuus-80".
            Vaihtoehto(
                nimi = prosentteina(voimakkuus),
                valittu = voimakkuus == editori.kappale.raidanVoimakkuus(raita),
                tunniste = "raita-voimakkuus-${(voimakkuus * 100).roundToInt()}",
            ) {
                sulje()
                editori.asetaRaidanVoimakkuus(raita, voimakkuus)
            }
        }
    }
    HorizontalDivider()
    // Enabled only from track 2 on, matching siirräRaitaa: track 1 cannot swap with the fixed
    // track 0.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.move_track_up)) },
        onClick = { sulje(); editori.siirräRaitaa(raita, -1) },
        leadingIcon = { Icon(Icons.Filled.ArrowUpward, contentDescription = null) },
        enabled = raita > 1,
    )
    // Enabled for tracks 1 to raitoja - 2: with 4 tracks, tracks 1 and 2 can move down, and the
    // last track cannot.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.move_track_down)) },
        onClick = { sulje(); editori.siirräRaitaa(raita, 1) },
        leadingIcon = { Icon(Icons.Filled.ArrowDownward, contentDescription = null) },
        enabled = raita in 1..<raitoja - 1,
    )
    HorizontalDivider()
    // Disabled for track 0, which pyydäRaidanPoisto and poistaRaita also refuse.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.delete_track)) },
        onClick = { sulje(); editori.pyydäRaidanPoisto(raita) },
        modifier = Modifier.testTag("raita-poista"),
        leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) },
        enabled = raita > 0,
    )
}

/** Yksi valittava asetus, jonka vaihtoehdot näytetään sen alla, kun se on auki. */
@Composable
private fun Valintakohta(
    otsikko: String,
    arvo: String,
    kuvake: ImageVector,
    auki: Boolean,
    tunniste: String,
    avaa: () -> Unit,
    vaihtoehdot: @Composable () -> Unit,
) {
    // Tapping the row only runs avaa; the chosen value changes through the Vaihtoehto rows below
    // it.
    DropdownMenuItem(
        text = { Text(otsikko) },
        onClick = avaa,
        modifier = Modifier.testTag(tunniste),
        leadingIcon = { Icon(kuvake, contentDescription = null) },
        trailingIcon = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(arvo, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A down arrow marks an expanded setting and a right arrow a collapsed one.
                Icon(
                    if (auki) Icons.Filled.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                )
            }
        },
    )
    // Options are drawn as further items in the same menu, right under their setting, instead of
    // in a nested menu.
    if (auki) vaihtoehdot()
}

/**
 * One option row inside an expanded setting, indented 16 dp under its heading and exposing its
 * selected state through semantics.
 */
@Composable
private fun Vaihtoehto(nimi: String, valittu: Boolean, tunniste: String, valitse: () -> Unit) {
    DropdownMenuItem(
        text = { Text(nimi) },
        onClick = valitse,
        modifier = Modifier.padding(start = 16.dp).semantics { selected = valittu }.testTag(tunniste),
        leadingIcon = {
            if (valittu) Icon(Icons.Filled.Check, contentDescription = null)
            else Spacer(Modifier.size(24.dp))
        },
    )
}

/** Raidan nimeämis- ja poistodialogit editorin raitapyynnön mukaan. */
@Composable
fun Raitadialogit(editori: Editori) {
    // With no pending request nothing is drawn; clearing raitapyyntö is what closes either dialog.
    val pyyntö = editori.tila.raitapyyntö ?: return
    val kappale = editori.kappale
    when (pyyntö) {
        is Raitapyyntö.nimeä -> {
            val nykyinen = kappale.näytettäväRaidanNimi(pyyntö.raita)
            // Keyed by the request, so each new rename request starts again from the current name.
            var nimi by remember(pyyntö) {
                // Koko nimi valitaan valmiiksi.
                mutableStateOf(TextFieldValue(nykyinen, TextRange(0, nykyinen.length)))
            }
            AlertDialog(
                onDismissRequest = { suljeRaitadialogi(editori) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            if (nimi.text.trim() != nykyinen) editori.nimeäRaita(pyyntö.raita, nimi.text)
                            suljeRaitadialogi(editori)
                        },
                        modifier = Modifier.testTag("raita-nimi-ok"),
                    ) { Text(stringResource(Res.string.ok)) }
                },
                dismissButton = { TextButton(onClick = { suljeRaitadialogi(editori) }) { Text(stringResource(Res.string.cancel)) } },
                title = { Text(stringResource(Res.string.rename_track)) },
                text = {
                    OutlinedTextField(
                        value = nimi,
                        onValueChange = { nimi = it },
                        modifier = Modifier.fillMaxWidth().testTag("raita-nimi"),
                        label = { Text(stringResource(Res.string.track_name)) },
                        singleLine = true,
                    )
                },
            )
        }
        is Raitapyyntö.poista -> {
            // Confirmation for a track that has notes; OK deletes it through poistaRaita and then
            // closes the dialog.
            AlertDialog(
                onDismissRequest = { suljeRaitadialogi(editori) },
                confirmButton = {
                    TextButton(onClick = {
                        editori.poistaRaita(pyyntö.raita)
                        suljeRaitadialogi(editori)
                    }) { Text(stringResource(Res.string.delete_track)) }
                },
                dismissButton = { TextButton(onClick = { suljeRaitadialogi(editori) }) { Text(stringResource(Res.string.cancel)) } },
                title = { Text(stringResource(Res.string.delete_track)) },
                text = { Text(kappale.näytettäväRaidanNimi(pyyntö.raita)) },
            )
        }
    }
}

/**
 * Clears the pending request, so Raitadialogit draws nothing on its next composition.
 */
internal fun suljeRaitadialogi(editori: Editori) {
    editori.tila = editori.tila.copy(raitapyyntö = null)
}
