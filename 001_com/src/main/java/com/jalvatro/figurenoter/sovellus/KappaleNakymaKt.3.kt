package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Nauhoituspainike
import com.jalvatro.figurenoter.sovellus.editori.Raitavalikko
import com.jalvatro.figurenoter.sovellus.editori.Transponointivalikko
import com.jalvatro.figurenoter.sovellus.editori.nauhoituksenJakopiste
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Lisäominaisuus
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.näkyvissä
import lanrotix.sovellus.generated.resources.Res
import lanrotix.sovellus.generated.resources.bars_help
import lanrotix.sovellus.generated.resources.chord_song_paste
import lanrotix.sovellus.generated.resources.figurenoter_file
import lanrotix.sovellus.generated.resources.import_file_or_chart
import lanrotix.sovellus.generated.resources.import_notes
import lanrotix.sovellus.generated.resources.key_space
import lanrotix.sovellus.generated.resources.keyboard_shortcuts
import lanrotix.sovellus.generated.resources.line_breaks_help
import lanrotix.sovellus.generated.resources.midi_keyboard
import lanrotix.sovellus.generated.resources.midi_keyboard_no_device
import lanrotix.sovellus.generated.resources.note_input_exaggeration
import lanrotix.sovellus.generated.resources.note_input_harmonic
import lanrotix.sovellus.generated.resources.play
import lanrotix.sovellus.generated.resources.present_full_window
import lanrotix.sovellus.generated.resources.redo
import lanrotix.sovellus.generated.resources.repeat_line_help
import lanrotix.sovellus.generated.resources.settings
import lanrotix.sovellus.generated.resources.song_settings_help
import lanrotix.sovellus.generated.resources.stop
import lanrotix.sovellus.generated.resources.undo
import lanrotix.sovellus.generated.resources.user_guide
import lanrotix.sovellus.generated.resources.zoom
import org.jetbrains.compose.resources.stringResource

// Toolbar actions of the song view: buttons with shortcut hints, and their menus and dialogs.
@Composable
private fun RowScope.kappaleNakymaToiminnot(
    kappale: Kappale, editori: Editori, taso: Ominaisuustaso, ohjeenKieli: String?,
    toisto: MutableState<Toisto?>, soiva: MutableState<Boolean>, esitys: MutableState<Boolean>,
    midilaitteet: List<Midilaite>, midiAuki: MutableState<Boolean>, miditila: Midisyöttötila,
    bluetoothAuki: MutableState<Boolean>, nauhoitettavissa: Boolean, nauhoitusAuki: MutableState<Boolean>, jakopiste: Int,
    asetuksetAuki: MutableState<Boolean>, transponointi: (Int) -> Unit, tekstit: Nuottitekstit,
    perus: Float, tallennettu: MutableFloatState,
    pikanäppäimetAuki: MutableState<Boolean>, ohjeAuki: MutableState<Boolean>,
    huomautuksetAuki: MutableState<Boolean>,
    tuontivalikko: MutableState<Boolean>, tuo: () -> Unit,
    sointulappuAuki: MutableState<Boolean>, nuottikuvaAuki: MutableState<Boolean>, ääniAuki: MutableState<Boolean>,
) {
    val välilyönti = stringResource(Res.string.key_space)
    Vihje(stringResource(Res.string.present_full_window), "Ctrl ⇧ P") { esitystilaan(kappale, editori, toisto, soiva, esitys) }
    // One shortcut both starts and stops playback: the label shows play while toisto is null, stop
    // otherwise, and the click always goes to soita.
    Vihje(stringResource(if (toisto.value == null) Res.string.play else Res.string.stop), "Ctrl " + välilyönti) {
        soita(kappale, editori, toisto, soiva)
    }
    Vihje(stringResource(Res.string.song_settings_help), "Ctrl Alt I") { asetuksetAuki.value = true }

    Transponointivalikko(transponointi)
    Box {
        val midikuvaus = stringResource(
            if (midilaitteet.isEmpty()) Res.string.midi_keyboard_no_device else Res.string.midi_keyboard
        )
        // With devices the tooltip lists their names after the base text, e.g. two devices "A" and
        // "B" give "<base>: A, B", using joinToString's default ", " separator.
        val kuvaus = if (midilaitteet.isEmpty()) midikuvaus else
            (midikuvaus + ": " + midilaitteet.joinToString { it.nimi })
        Vihje(kuvaus) { midiAuki.value = true }
        DropdownMenu(midiAuki.value, { midiAuki.value = false }) {
            midilaitteet.forEach { laite ->
                DropdownMenuItem(
                    { Text(laite.nimi) },
                    { laiteKäyttöön(laite, editori, miditila, midiAuki, bluetoothAuki) })
            }
        }
        // The Bluetooth search stays shown while bluetoothAuki is true, and dismissing it only
        // clears that flag.
        if (bluetoothAuki.value) {
            BluetoothMidiHaku({ bluetoothAuki.value = false })
        }
    }

    if (nauhoitettavissa) {
        // The split point is derived from the current MIDI state and jakopiste each time this
        // recomposes, so the recording button always gets the current value.
        val händi = nauhoituksenJakopiste(miditila, jakopiste)
        Nauhoituspainike(kappale, händi, nauhoitusAuki.value, { nauhoitusAuki.value = it }) { a: Nauhoitusohjain.Asetukset ->
            nauhoitaSoittaen(kappale, editori, toisto, soiva, a)
        }
    }
    // The line-break button also stays while the editor is already in line-break mode, so that
    // mode can still be toggled off when the feature itself is not shown for this level and song.
    if (näkyvissä(Lisäominaisuus.rivijako, taso, kappale) || editori.tila.rivijakotila) {
        Vihje(stringResource(Res.string.line_breaks_help), "Ctrl ⇧ L") { editori.kytkePalautteet(Lisäominaisuus.rivijako) }
    }
    if (näkyvissä(Lisäominaisuus.kertaukset, taso, kappale)) {
        Vihje(stringResource(Res.string.repeat_line_help), "Ctrl ⇧ R") { editori.kytkePalautteet(Lisäominaisuus.kertaukset) }
    }
    Box {
        // The bars menu's open flag is local to this composition and is not shared with any other
        // toolbar state, unlike the hoisted flags passed in.
        val tahdit = remember { mutableStateOf(false) }
        Vihje(stringResource(Res.string.bars_help)) { tahdit.value = true }
        DropdownMenu(tahdit.value, { tahdit.value = false }) {
            Tahdit(editori) { tahdit.value = false }
        }
    }
    Vihje(stringResource(Res.string.settings), "Ctrl ,") { omatSäädöt() }
    Vihje(stringResource(Res.string.keyboard_shortcuts), "Ctrl /") { pikanäppäimetAuki.value = true }

    // The user guide is offered only when a guide language is known.
    if (ohjeenKieli != null) {
        Vihje(stringResource(Res.string.user_guide), "F1") { ohjeAuki.value = true }
    }

    Box {
        Vihje(stringResource(Res.string.import_file_or_chart), "Ctrl O") { tuontivalikko.value = true }
        DropdownMenu(tuontivalikko.value, { tuontivalikko.value = false }, kuvakaappaustunnisteet(Modifier)) {
            DropdownMenuItem({ Text(stringResource(Res.string.figurenoter_file)) }, {
                // Each import item closes the menu first, because the menu is driven only by
                // tuontivalikko and would otherwise stay open over the action or dialog it starts.
                tuontivalikko.value = false
                tuo()
            })
            DropdownMenuItem({ Text(stringResource(Res.string.chord_song_paste)) }, {
                tuontivalikko.value = false
                sointulappuAuki.value = true
            })
            DropdownMenuItem({ Text(stringResource(Res.string.note_input_exaggeration)) }, {
                tuontivalikko.value = false
                nuottikuvaAuki.value = true
            })
            DropdownMenuItem({ Text(stringResource(Res.string.note_input_harmonic)) }, {
                tuontivalikko.value = false
                ääniAuki.value = true
            })
        }
    }
    // Tracks are offered only for kuvionuotti songs and only when that feature is visible.
    if (kappale.laji == Kappalelaji.kuvionuotti && näkyvissä(Lisäominaisuus.raidat, taso, kappale)) {
        Raitavalikko(editori)
    }
    Jakovalikko(kappale, tekstit)

    // The import notes button appears only when the song has recorded uncertainties.
    if (kappale.epävarmuudet.isNotEmpty()) {
        Vihje(stringResource(Res.string.import_notes)) { huomautuksetAuki.value = true }
    }
    Vihje(stringResource(Res.string.undo), "Ctrl Z") { editori.peru() }
    Vihje(stringResource(Res.string.redo), "Ctrl ⇧ Z") { editori.toistaPerunta() }
    Box {
        val zoomaus = remember { mutableStateOf(false) }
        Vihje(stringResource(Res.string.zoom)) { zoomaus.value = true }
        DropdownMenu(zoomaus.value, { zoomaus.value = false }) {
            DropdownMenuItem(
                { Text("100 %") },
                { tallennettu.floatValue = perus })
        }
    }
}
