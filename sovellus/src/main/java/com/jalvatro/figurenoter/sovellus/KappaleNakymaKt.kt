package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.TransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.FitScreen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Ensikäyttövihje
import com.jalvatro.figurenoter.sovellus.editori.Ensikäyttövihjeet
import com.jalvatro.figurenoter.sovellus.editori.Lajinvaihtoilmoitus
import com.jalvatro.figurenoter.sovellus.editori.Nauhoituskerros
import com.jalvatro.figurenoter.sovellus.editori.Nauhoituspainike
import com.jalvatro.figurenoter.sovellus.editori.Paneeli
import com.jalvatro.figurenoter.sovellus.editori.Raitavalikko
import com.jalvatro.figurenoter.sovellus.editori.Rivijakopaneeli
import com.jalvatro.figurenoter.sovellus.editori.Sointupaletti
import com.jalvatro.figurenoter.sovellus.editori.Sävelpaneeli
import com.jalvatro.figurenoter.sovellus.editori.Transponointivalikko
import com.jalvatro.figurenoter.sovellus.editori.nauhoituksenJakopiste
import com.jalvatro.figurenoter.sovellus.editori.paneelinTausta
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.SoivaPaikka
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.näkyvissä
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.bars_help
import lanrotix.sovellus.generated.resources.chord_sheet_shortcut
import lanrotix.sovellus.generated.resources.chord_song_paste
import lanrotix.sovellus.generated.resources.chords
import lanrotix.sovellus.generated.resources.close
import lanrotix.sovellus.generated.resources.composer_optional
import lanrotix.sovellus.generated.resources.figurenoter_file
import lanrotix.sovellus.generated.resources.import_file_or_chart
import lanrotix.sovellus.generated.resources.import_notes
import lanrotix.sovellus.generated.resources.key_space
import lanrotix.sovellus.generated.resources.keyboard_shortcuts
import lanrotix.sovellus.generated.resources.line_breaks_help
import lanrotix.sovellus.generated.resources.lyricist_optional
import lanrotix.sovellus.generated.resources.midi_keyboard
import lanrotix.sovellus.generated.resources.midi_keyboard_no_device
import lanrotix.sovellus.generated.resources.note_input_exaggeration
import lanrotix.sovellus.generated.resources.note_input_harmonic
import lanrotix.sovellus.generated.resources.notes
import lanrotix.sovellus.generated.resources.play
import lanrotix.sovellus.generated.resources.present_full_window
import lanrotix.sovellus.generated.resources.redo
import lanrotix.sovellus.generated.resources.repeat_line_help
import lanrotix.sovellus.generated.resources.save
import lanrotix.sovellus.generated.resources.settings
import lanrotix.sovellus.generated.resources.song_settings_help
import lanrotix.sovellus.generated.resources.song_title
import lanrotix.sovellus.generated.resources.stop
import lanrotix.sovellus.generated.resources.undo
import lanrotix.sovellus.generated.resources.user_guide
import lanrotix.sovellus.generated.resources.zoom
import lanrotix.sovellus.generated.resources.zoom_fit
import lanrotix.sovellus.generated.resources.zoom_in
import lanrotix.sovellus.generated.resources.zoom_out
import org.jetbrains.compose.resources.stringResource

// Items of the import menu; each item closes the menu before opening its own view.
@Composable
private fun ColumnScope.tuontivalikonKohdat(
    taso: Ominaisuustaso,
    tuoTiedosto: () -> Unit,
    asetaTuontivalikko: (Boolean) -> Unit,
    avaaSointulappu: () -> Unit,
    avaaNuottikuva: () -> Unit,
    avaaÄäni: () -> Unit,
) {
    // The file import item appears only when the feature is visible at the current level, and
    // unlike the other items it runs its close-and-open step through valitseTuonti.
    if (näkyvissä(Lisäominaisuus.tiedostotuonti, taso)) {
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.figurenoter_file)) },
            onClick = { valitseTuonti(tuoTiedosto, asetaTuontivalikko) },
        )
    }
    // The paste item has no level or license condition, so it is always in the menu.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.chord_song_paste)) },
        onClick = {
            asetaTuontivalikko(false)
            avaaSointulappu()
        },
        modifier = Modifier.testTag("editori.tuo.sointulappu"),
    )
    // The menu is closed before the license check, and avaaSointulappu is handed to
    // Lisenssit.vaadi as the block. This item opens the same view as the paste item; only the
    // license key differs.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.chord_sheet_shortcut)) },
        onClick = {
            asetaTuontivalikko(false)
            Lisenssit.vaadi(Lukittava.sointulappuKuvasta) {
                avaaSointulappu()
            }
        },
        modifier = Modifier.testTag("editori.tuo.sointulappuKuvasta"),
    )
    // This item depends on Omr.käytettävissä rather than the feature level.
    if (Omr.käytettävissä) {
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.note_input_exaggeration)) },
            onClick = {
                asetaTuontivalikko(false)
                Lisenssit.vaadi(Lukittava.nuotitKuvasta) {
                    avaaNuottikuva()
                }
            },
            modifier = Modifier.testTag("editori.nuottikuva"),
        )
    }
    // This item needs both the feature level and the Lukittava.soinnutÄänestä license.
    if (näkyvissä(Lisäominaisuus.soinnutÄänestä, taso)) {
        DropdownMenuItem(
            text = { Text(stringResource(Res.string.note_input_harmonic)) },
            onClick = {
                asetaTuontivalikko(false)
                Lisenssit.vaadi(Lukittava.soinnutÄänestä) {
                    avaaÄäni()
                }
            },
            modifier = Modifier.testTag("editori.tuo.aani"),
        )
    }
}

// Number of uncertainties shown in the badge.
@Composable
private fun RowScope.epavarmuudetTeksti(kappale: Kappale) {
    // The caller builds this badge only when the list is non-empty, so the shown count starts at
    // 1.
    Text(text = kappale.epävarmuudet.size.toString())
}

@Composable
private fun BoxScope.epavarmuudetMerkkiLaatikko(kappale: Kappale) {
    Badge {
        epavarmuudetTeksti(kappale)
    }
}

@Composable
private fun epavarmuudetMerkki(kappale: Kappale) {
    // The Info icon carries the count badge on top of it.
    BadgedBox(
        badge = { epavarmuudetMerkkiLaatikko(kappale) },
    ) {
        Icon(
            Icons.Filled.Info,
            contentDescription = stringResource(Res.string.import_notes),
        )
    }
}

@Composable
private fun huomautuksetNappi(avaaHuomautukset: () -> Unit, kappale: Kappale) {
    // The click goes straight to the caller's avaaHuomautukset; the icon only shows the count.
    IconButton(
        onClick = avaaHuomautukset,
    ) {
        epavarmuudetMerkki(kappale)
    }
}

// Undo button, enabled only while the editor history has something to undo.
@Composable
private fun kumoaNappi(editori: Editori) {
    // onClick is a fresh bound reference on each composition, while the redo button remembers its
    // own reference per editori.
    IconButton(
        onClick = editori::kumoa,
        modifier = Modifier.testTag("kumoa"),
        enabled = editori.historia.voiKumota,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Undo,
            contentDescription = stringResource(Res.string.undo),
        )
    }
}

// Redo button, enabled only while the editor history has something to redo.
@Composable
private fun redoButton(editori: Editori) {
    // The bound reference is remembered with editori as the key, so the same lambda is reused
    // until a different editor instance is passed.
    IconButton(
        onClick = remember(editori) { editori::teeUudelleen },
        enabled = editori.historia.voiTehdäUudelleen
    ) {
        Icon(Icons.AutoMirrored.Outlined.Redo, stringResource(Res.string.redo))
    }
}

// Button that opens the zoom menu.
@Composable
private fun zoomausButton(zoomausDelegate: MutableState<Boolean>) {
    // Clicking only sets the shared flag to true; the DropdownMenu in the caller's Box reads it
    // and closes it again by setting it to false.
    IconButton(
        onClick = remember { { zoomausDelegate.value = true } },
        modifier = Modifier.testTag("editori.zoomaus")) {
        Icon(Icons.Filled.ZoomIn, stringResource(Res.string.zoom))
    }
}

// Zoom menu items: zoom in, zoom out and reset, followed by the bars-per-row choice.
@Composable
private fun ColumnScope.zoomausMenu(
    suurenna: () -> Unit,
    pienennä: () -> Unit,
    sovita: () -> Unit,
) {
    // The trailing text is only a hint; this item handles the click, not the key combination.
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.zoom_in)) },
        onClick = suurenna,
        leadingIcon = { Icon(Icons.Filled.ZoomIn, null) },
        trailingIcon = { Text("Ctrl +") }
    )
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.zoom_out)) },
        onClick = pienennä,
        leadingIcon = { Icon(Icons.Filled.ZoomOut, null) },
        trailingIcon = { Text("Ctrl −") }
    )
    DropdownMenuItem(
        text = { Text(stringResource(Res.string.zoom_fit)) },
        onClick = sovita,
        leadingIcon = { Icon(Icons.Filled.FitScreen, null) },
        trailingIcon = { Text("Ctrl 0") }
    )
    // The bars-per-row choice sits below a divider, apart from the three zoom steps.
    HorizontalDivider()
    // TahtejaRivillaValinta takes no arguments here, so its state does not come from this menu.
    TahtejaRivillaValinta()
}

// Toolbar actions of the song view: buttons with shortcut hints, and their menus and dialogs.
@Composable
private fun RowScope.kappaleNakymaToiminnot(
    kappale: Kappale, editori: Editori, taso: Ominaisuustaso, ohjeenKieli: String?,
    soi: Boolean, soita: () -> Unit, esitä: () -> Unit,
    midilaitteet: List<Midilaite>, midiAuki: Boolean, asetaMidiAuki: (Boolean) -> Unit, miditila: Midisyöttötila,
    bluetoothAuki: Boolean, asetaBluetoothAuki: (Boolean) -> Unit, nauhoitettavissa: Boolean,
    nauhoitusAuki: Boolean, asetaNauhoitusAuki: (Boolean) -> Unit, jakopiste: Int,
    asetuksetAuki: Boolean, vaihdaAsetukset: () -> Unit, transponointi: ((Int) -> Unit)?, tekstit: Nuottitekstit,
    suurenna: () -> Unit, pienennä: () -> Unit, sovita: () -> Unit,
    avaaPikanäppäimet: () -> Unit, avaaOhje: () -> Unit,
    avaaHuomautukset: () -> Unit,
    tuontivalikko: Boolean, asetaTuontivalikko: (Boolean) -> Unit, tuo: () -> Unit,
    avaaSointulappu: () -> Unit, avaaNuottikuva: () -> Unit, avaaÄäni: () -> Unit,
) {
    // The space key's name is localized, so the playback hint is built at run time as "Ctrl "
    // followed by that name.
    val välilyönti = stringResource(Res.string.key_space)
    // Vihje takes a label, an optional shortcut text and the button it wraps; some buttons below
    // pass no shortcut.
    Vihje(stringResource(Res.string.present_full_window), "Ctrl ⇧ P") { esitysNappi(esitä) }
    // One shortcut both starts and stops playback: the label shows play while nothing plays, stop
    // otherwise, and the click always goes to soita.
    Vihje(stringResource(if (!soi) Res.string.play else Res.string.stop), "Ctrl " + välilyönti) {
        soittoNappi(soi, soita)
    }
    // The same callback both opens and closes the song settings; asetuksetAuki tells the button
    // which state it is in.
    Vihje(stringResource(Res.string.song_settings_help), "Ctrl Alt I") { asetuksetPainike(asetuksetAuki, vaihdaAsetukset) }

    // transponointi can be null and is passed on as it is.
    Transponointivalikko(transponointi)
    Box {
        // With no devices, both the label and the hint read the "no device" text. With devices
        // named A and B, the hint becomes the keyboard label followed by ": A, B", because
        // joinToString uses ", " by default.
        val midikuvaus = stringResource(
            if (midilaitteet.isEmpty()) Res.string.midi_keyboard_no_device else Res.string.midi_keyboard
        )
        val kuvaus = if (midilaitteet.isEmpty()) midikuvaus else
            (midikuvaus + ": " + midilaitteet.joinToString { it.nimi })
        Vihje(kuvaus) { midiPainike(asetaMidiAuki, midikuvaus, midilaitteet) }
        // The menu shows while midiAuki is true, and dismissing it calls the setter with false.
        DropdownMenu(midiAuki, { asetaMidiAuki(false) }) {
            midiValikko(midilaitteet, editori, miditila, asetaMidiAuki, asetaBluetoothAuki, taso, jakopiste)
        }
        // The Bluetooth search is in the composition only while its flag is true, and its close
        // callback clears that flag.
        if (bluetoothAuki) {
            BluetoothMidiHaku({ asetaBluetoothAuki(false) })
        }
    }

    // The recording button is left out completely unless recording is possible.
    if (nauhoitettavissa) {
        // The split point used by the recording button is derived from the MIDI input mode
        // together with jakopiste.
        val händi = nauhoituksenJakopiste(miditila, jakopiste)
        // The button gives back the chosen recording settings, and nauhoituksenAloitus starts from
        // them with the current playing state and the soita callback.
        Nauhoituspainike(kappale, händi, nauhoitusAuki, asetaNauhoitusAuki) { a: Nauhoitusohjain.Asetukset ->
            nauhoituksenAloitus(kappale, editori, soi, soita, a)
        }
    }
    // The line-break button also stays visible while line-break mode is on, even when the feature
    // is hidden at this level.
    if (näkyvissä(Lisäominaisuus.rivijako, taso, kappale) || editori.tila.rivijakotila) {
        Vihje(stringResource(Res.string.line_breaks_help), "Ctrl ⇧ L") { rivijakoNappi(editori) }
    }
    // The repeat button depends only on the feature being visible for this level and song.
    if (näkyvissä(Lisäominaisuus.kertaukset, taso, kappale)) {
        Vihje(stringResource(Res.string.repeat_line_help), "Ctrl ⇧ R") { repeatLineButton(editori) }
    }
    Box {
        // This flag is remembered inside the Box and is not hoisted to the caller, so it resets
        // whenever the Box leaves the composition.
        val tahdit = remember { mutableStateOf(false) }
        Vihje(stringResource(Res.string.bars_help)) { tahditButton(tahdit) }
        DropdownMenu(tahdit.value, { tahdit.value = false }) {
            tahtikomentoMenu(editori, tahdit)
        }
    }
    // Settings opens through Asetusnäkymä.avaa() directly, not through a callback from the caller.
    Vihje(stringResource(Res.string.settings), "Ctrl ,") {
        IconButton(onClick = { Asetusnäkymä.avaa() }) { Icon(Icons.Filled.Settings, stringResource(Res.string.settings)) }
    }
    Vihje(stringResource(Res.string.keyboard_shortcuts), "Ctrl /") { pikanappaimetButton(avaaPikanäppäimet) }

    // The guide button exists only when a guide language has been given; null hides it.
    if (ohjeenKieli != null) {
        Vihje(stringResource(Res.string.user_guide), "F1") { ohjeButton(avaaOhje) }
    }

    Box {
        Vihje(stringResource(Res.string.import_file_or_chart), "Ctrl O") { tuontiButton(asetaTuontivalikko) }
        // The import menu gets the kuvakaappaustunnisteet modifier; its open flag and setter both
        // come from the caller.
        DropdownMenu(tuontivalikko, { asetaTuontivalikko(false) }, Modifier.kuvakaappaustunnisteet()) {
            tuontivalikonKohdat(taso, tuo, asetaTuontivalikko, avaaSointulappu, avaaNuottikuva, avaaÄäni)
        }
    }
    // The track menu needs the song kind kuvionuotti and the tracks feature to be visible.
    if (kappale.laji == Kappalelaji.kuvionuotti && näkyvissä(Lisäominaisuus.raidat, taso, kappale)) {
        Raitavalikko(editori)
    }
    // The share menu is always present and gets the note texts.
    Jakovalikko(kappale, tekstit)

    // The notes button appears only while the song has uncertainties, which matches the badge
    // counting from 1.
    if (kappale.epävarmuudet.isNotEmpty()) {
        Vihje(stringResource(Res.string.import_notes)) { huomautuksetNappi(avaaHuomautukset, kappale) }
    }
    Vihje(stringResource(Res.string.undo), "Ctrl Z") { kumoaNappi(editori) }
    Vihje(stringResource(Res.string.redo), "Ctrl ⇧ Z") { redoButton(editori) }
    Box {
        // Like the bars flag, the zoom menu flag is local to this Box.
        val zoomaus = remember { mutableStateOf(false) }
        Vihje(stringResource(Res.string.zoom)) { zoomausButton(zoomaus) }
        DropdownMenu(zoomaus.value, { zoomaus.value = false }) {
            zoomausMenu(suurenna, pienennä, sovita)
        }
    }
}

/**
 * Every state and callback is passed unchanged to the actions slot; this function reads none of
 * them itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Yläpalkki(  // yläpalkki: otsikko, sulkeminen ja toiminnot
    kappale: Kappale,
    editori: Editori,
    sulje: () -> Unit,
    transponointi: ((semitones: Int) -> Unit)?,
    nauhoitettavissa: Boolean,
    miditila: Midisyöttötila,
    jakopiste: Int,
    taso: Ominaisuustaso,
    ohjeenKieli: String?,
    tekstit: Nuottitekstit,
    soi: Boolean,
    soita: () -> Unit,
    esitä: () -> Unit,
    asetuksetAuki: Boolean,
    vaihdaAsetukset: () -> Unit,
    midilaitteet: List<Midilaite>,
    midiAuki: Boolean,
    asetaMidiAuki: (Boolean) -> Unit,
    bluetoothAuki: Boolean,
    asetaBluetoothAuki: (Boolean) -> Unit,
    nauhoitusAuki: Boolean,
    asetaNauhoitusAuki: (Boolean) -> Unit,
    avaaPikanäppäimet: () -> Unit,
    avaaOhje: () -> Unit,
    tuontivalikko: Boolean,
    asetaTuontivalikko: (Boolean) -> Unit,
    tuo: () -> Unit,
    avaaSointulappu: () -> Unit,
    avaaNuottikuva: () -> Unit,
    avaaÄäni: () -> Unit,
    avaaHuomautukset: () -> Unit,
    suurenna: () -> Unit,
    pienennä: () -> Unit,
    sovita: () -> Unit,
) {
        // The bar's container is transparent, so whatever the caller draws behind it shows
        // through. The title and the save-and-close icon each use only the song or the editor.
        TopAppBar(
            title = {
                kappaleOtsikko(kappale=kappale)
            },
            navigationIcon = {
                tallennusVihje(editori=editori, sulje=sulje)
            },
            actions = {
                kappaleNakymaToiminnot(transponointi = transponointi, nauhoitettavissa = nauhoitettavissa, kappale = kappale, miditila = miditila, jakopiste = jakopiste, editori = editori, taso = taso, ohjeenKieli = ohjeenKieli, tekstit = tekstit, soi = soi, soita = soita, esitä = esitä, asetuksetAuki = asetuksetAuki, vaihdaAsetukset = vaihdaAsetukset, midilaitteet = midilaitteet, midiAuki = midiAuki, asetaMidiAuki = asetaMidiAuki, bluetoothAuki = bluetoothAuki, asetaBluetoothAuki = asetaBluetoothAuki, nauhoitusAuki = nauhoitusAuki, asetaNauhoitusAuki = asetaNauhoitusAuki, avaaPikanäppäimet = avaaPikanäppäimet, avaaOhje = avaaOhje, tuontivalikko = tuontivalikko, asetaTuontivalikko = asetaTuontivalikko, tuo = tuo, avaaSointulappu = avaaSointulappu, avaaNuottikuva = avaaNuottikuva, avaaÄäni = avaaÄäni, avaaHuomautukset = avaaHuomautukset, suurenna = suurenna, pienennä = pienennä, sovita = sovita)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Transparent,
            ))
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun Alapalkki(  // alaosa: nauhoitus tai paneelin valinta ja paneeli
    editori: Editori,
    kappale: Kappale,
    alueenLeveys: Float,
) {
    // The whole bottom area takes the panel background and is padded above the system navigation
    // bar.
    Column(
        Modifier.background(paneelinTausta).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Jos meneillään on nauhoitus, sen oma ohjauspaneeli syrjäyttää tavallisen editorin tyypillisen paneelin kokonaan.
        val nh = editori.nauhoitus
        // While a recording exists, none of the panel chooser, hint or panels below is composed.
        if (nh != null) {
            Nauhoituskerros(editori = editori)
        } else {
        // Paneelin valinta näkyy kerroksen yläosassa, paitsi rivijakotilassa.
        if (!editori.tila.rivijakotila) {
            // The chooser is hidden in line-break mode, because the line-break panel replaces both
            // panels.
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier.padding(start = 16.dp, top = 8.dp)
            ) {
                // Each segment's shape comes from its index and the total number of entries, so
                // the outer segments get the rounded ends. The label is "notes" for sävelet and
                // "chords" for every other entry.
                Paneeli.entries.forEachIndexed { indeksi, paneeli ->
                    SegmentedButton(
                        modifier = Modifier
                            .testTag("paneeli." + paneeli.name),
                        shape = SegmentedButtonDefaults.itemShape(
                            index = indeksi,
                            count = Paneeli.entries.size
                        ),
                        onClick = { editori.vaihdaPaneeli(paneeli) },
                        selected = editori.tila.paneeli == paneeli,
                        label = {
                            Text(
                                stringResource(
                                    if (paneeli == Paneeli.sävelet) Res.string.notes
                                    else Res.string.chords
                                )
                            )
                        }
                    )
                }
            }
        }
        // Ensikäyttövihje paneelille, ei kuvakaappauksissa.
        if (!editori.tila.rivijakotila && !Kuvakaappaus.päällä) {
            // A null result from Ensikäyttövihjeet means no hint fits the song, panel and
            // selection, and nothing is drawn.
            Ensikäyttövihjeet.paneeliin(kappale, editori.tila.paneeli, editori.tila.valinta)?.let { Ensikäyttövihje(it) }
        }
        if (editori.tila.rivijakotila) {
            // Rivijakotilassa koko paneeli on rivijaon käytössä.
            Rivijakopaneeli(editori = editori)
        } else if (editori.tila.paneeli == Paneeli.sävelet) {
            // The flag is true only when the current width is less than 700. A value of exactly
            // 700 gives false.
            Sävelpaneeli(editori = editori,
                alueenLeveys < 700f,
            )
        } else {
            // Any panel other than sävelet gets the chord palette.
            Sointupaletti(editori = editori)
        }}  // else: ei nauhoitusta
    }
}

/** Paperinäkymä: asettelu lasketaan alueen leveydestä ja paperi näytetään pystyvieritettävänä. */
@Composable
private fun BoxWithConstraintsScope.nakymaSisalto(
    zoomaus: TransformableState,
    nipistys: Float,
    editori: Editori,
    kappale: Kappale,
    mittakaava: Float,
    tekstit: Nuottitekstit,
    leveysMuuttui: (Float) -> Unit,
    nipistysPäättyi: () -> Unit,
    avaaOtsikko: () -> Unit,
    fontti: FontFamily,
    soiva: SoivaPaikka?,
) {
    // maxWidth.value is the width in dp as a plain Float.
    val leveys = maxWidth.value
    // The width is reported on every composition, whether or not it changed.
    leveysMuuttui(leveys)
    // Kun nipistys on päättynyt, sen kerroin siirretään tallennettuun zoomaukseen ja nipistys palautetaan ykköseksi.
    if (!zoomaus.isTransformInProgress && nipistys != 1f) {
        // This runs during composition, so the callback must bring nipistys back to 1f; otherwise
        // the condition stays true and it is called again on the next recomposition.
        nipistysPäättyi()
    }
    // The layout works with the paper's inner width from paperinSisäleveys, not the full box
    // width.
    val sisä = paperinSisäleveys(leveys)
    val sävelet = editori.tila.paneeli == Paneeli.sävelet
    val tahtejaRivilla = TahtejaRivilla.nykyinen
    val tasaisetRivit = TahtejaRivilla.tasaisetNyt
    // Lasketaan uudelleen vain kun jokin avaimista (kappale, leveys, mittakaava, paneeli, tekstit, rivitysasetukset) vaihtuu.
    val asettelu = remember(kappale, sisä, mittakaava, sävelet, tekstit, tahtejaRivilla, tasaisetRivit) {
        // Dividing by the scale gives the width in layout units: an inner width of 800 at scale
        // 2.0 becomes 400.0, so a larger scale fits less on each row.
        Sivuasettelu(kappale, (sisä / mittakaava).toDouble(), Näkymä.melodia, tekstit.mitoitus, sävelet, tahtejaRivilla, tasaisetRivit)
    }
    // The scroll state is remembered, so the scroll position survives recompositions.
    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The outer 16 dp keeps the shadow off the screen edge, and the inner 28 dp is the margin
        // on the paper itself.
        Box(
            modifier = Modifier
                .padding(16.dp)
                .shadow(10.dp, RoundedCornerShape(14.dp))
                .background(Teema.paperi, RoundedCornerShape(14.dp))
                .padding(28.dp),
        ) {
            // The song content is drawn inside the paper theme, so paper colors apply to it alone.
            PaperinTeema { KappaleColumnContent(sisä, mittakaava, editori, asettelu, tekstit, kappale, avaaOtsikko, fontti, soiva) }
        }
    }
    // Lajinvaihdon ilmoitus näkymän yläreunassa.
    Lajinvaihtoilmoitus(kappale.laji, Modifier.align(Alignment.TopCenter).padding(top = 12.dp))
}

/** Sisältöalue reunuksineen; nipistyszoomaus toimii koko alueella. */
@Composable
internal fun Nuottisivu(
    zoomaus: TransformableState,
    nipistys: Float,
    editori: Editori,
    kappale: Kappale,
    mittakaava: Float,
    tekstit: Nuottitekstit,
    leveysMuuttui: (Float) -> Unit,
    nipistysPäättyi: () -> Unit,
    avaaOtsikko: () -> Unit,
    fontti: FontFamily,
    soiva: SoivaPaikka?,
    reunat: PaddingValues,
) {
    // Padding is applied before transformable, so the gesture area is the space inside reunat.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(reunat)
            .transformable(zoomaus, lockRotationOnZoomPan = true),
    ) {
        // The state and callbacks pass through unchanged; the scoped content reads maxWidth from
        // this box.
        nakymaSisalto(zoomaus, nipistys, editori, kappale, mittakaava, tekstit, leveysMuuttui, nipistysPäättyi, avaaOtsikko, fontti, soiva)
    }
}

/** Takaisin-painike toimii vaiheittain sen mukaan, mikä on auki. */
internal fun takaisinPainettu(
    editori: Editori,
    sulje: () -> Unit,
    esitysTila: MutableState<Pair<Kappale, Int>?>,
    toistoTila: MutableState<Toisto?>,
    soivaTila: MutableState<SoivaPaikka?>,
) {
    // Each press undoes one level. With a presentation open and line-break mode on, the first
    // press ends the presentation, the second leaves line-break mode, and the third saves and
    // closes.
    when {
        // Ensin suljetaan esitys, sitten rivijakotila; lopuksi tallennetaan ja suljetaan näkymä.
        esitysTila.value != null -> esitysTila.value = null
        // copy changes only rivijakotila and keeps the rest of the editor state.
        editori.tila.rivijakotila -> editori.tila = editori.tila.copy(rivijakotila = false)
        else -> {
            // Playback is stopped before the save only if something is playing.
            if (toistoTila.value != null) pysäytä(toistoTila, soivaTila)
            // The save comes before sulje, so it runs while the view is still open.
            editori.tallenna()
            sulje()
        }
    }
}

@Composable
internal fun TallennaNappi(
    editori: Editori,
    nimi: MutableState<String>,
    tekijä: MutableState<String>,
    sanoittaja: MutableState<String>,
    otsikkoAuki: MutableState<Boolean>,
) {
    // The lambda is remembered per editori but reads each state's .value at click time, so it
    // saves the text as typed at that moment.
    val tallenna = remember(editori) {
        {
            // An empty author or lyricist is stored as null.
            editori.muuta { k ->
                k.copy(
                    nimi = nimi.value.trim(),
                    tekijä = tekijä.value.trim().ifEmpty { null },
                    sanoittaja = sanoittaja.value.trim().ifEmpty { null },
                )
            }
            // The dialog closes only after the change has been handed to editori.muuta.
            otsikkoAuki.value = false
        }
    }
    TextButton(onClick = tallenna) { Text(stringResource(Res.string.save)) }
}

@Composable
internal fun SuljeNappi(otsikkoAuki: MutableState<Boolean>) {
    // Closing only clears otsikkoAuki; the typed text stays in the three states and is not written
    // into the song.
    val sulje = remember { { otsikkoAuki.value = false } }
    TextButton(onClick = sulje) { Text(stringResource(Res.string.close)) }
}

@Composable
internal fun KappaleNakymaKentat(
    nimi: MutableState<String>,
    tekijä: MutableState<String>,
    sanoittaja: MutableState<String>,
) {
    // The fields show the caller's states directly, and each remembered onValueChange writes the
    // new text back into its own state.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = nimi.value,
            onValueChange = remember { { uusi: String -> nimi.value = uusi } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.song_title)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = tekijä.value,
            onValueChange = remember { { uusi: String -> tekijä.value = uusi } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.composer_optional)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = sanoittaja.value,
            onValueChange = remember { { uusi: String -> sanoittaja.value = uusi } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(Res.string.lyricist_optional)) },
            singleLine = true,
        )
    }
}
