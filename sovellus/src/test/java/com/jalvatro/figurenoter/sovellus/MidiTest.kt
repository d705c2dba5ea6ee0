/*
 * Tests MIDI input by feeding MIDI messages to an editor or to the shared test keyboard, then
 * checking the song's notes and the rendered audio of the shared test output. Aanitestit.alusta
 * runs before each test, and the After method resets state held in shared objects that later tests
 * read. The recording test stops the automatic clock and steps frames itself, so audio rendering
 * and frames advance in a fixed order.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.jalvatro.figurenoter.soitin.Midilaite
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.Nauhoituskerros
import com.jalvatro.figurenoter.sovellus.editori.midiViesti
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.MidiViesti
import com.jalvatro.figurenoter.ydin.Midisyöttötila
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahti
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Before
import org.junit.Test

/** MIDI-syöttö, MIDI-valikko, Bluetooth-haku ja nauhoitus (sovelluksessa midi-lipun takana). */
@OptIn(ExperimentalTestApi::class)
class MidiTest {
    @Before fun alusta() = Aanitestit.alusta()
    /**
     * Resets the licence request, the recording test switch and the MIDI input mode, because the
     * tests set these on shared objects.
     */
    @After fun lopuksi() { Lisenssit.pyydetty = null; Nauhoitustesti.päällä = false; Asetukset.miditila = Midisyöttötila.sävelet }

    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary library
     * folder.
     */
    private val kirjasto = Kappalekirjasto(Files.createTempDirectory("kirjasto").toString())
    /**
     * Builds an editor over a newly added song with one empty bar.
     */
    private fun editori() = Editori(kirjasto, kirjasto.lisää(Kappale(nimi = "Tyhjä", tahdit = listOf(Tahti()))), CoroutineScope(Job()))
    /**
     * Keeps only Sävel events from all bars, so any other event type is left out.
     */
    private fun Editori.sävelet() = kappale.tahdit.flatMap { it.tapahtumat }.filterIsInstance<Sävel>()

    @Test
    fun lukittuMidiEiSyötäJaValikkoPyytääLisenssiä() = runComposeUiTest {
        setContent { KappaleNakyma(kirjasto, kirjasto.lisää(Kappale(nimi = "Lukko", tahdit = listOf(Tahti())))) {} }
        waitForIdle()
        Aanitestit.kosketin.välitä(MidiViesti.alas(64))
        waitForIdle()
        // Expects 0.3 seconds of rendered output to be all zero samples after a key-down for note
        // 64.
        assertTrue(Aanitestit.lähtö.renderöi(0.3).all { it == 0f }, "lukittu MIDI soi")
        onNodeWithTag("editori.midi").performClick()
        // The MIDI button records a licence request for Lukittava.midi instead of opening the MIDI
        // menu.
        assertEquals(Lukittava.midi, Lisenssit.pyydetty)
        onNodeWithText("Lisää Bluetoothilla…").assertDoesNotExist()
    }

    @Test
    fun midiSävelLisätäänJaSoi() {
        val e = editori()
        e.midiViesti(MidiViesti.alas(64))
        e.midiViesti(MidiViesti.ylös(64))
        // MIDI note 64 maps to the note name e, and the output must carry energy near 329.6 Hz.
        assertEquals(listOf(Sävelnimi.e), e.sävelet().map { it.sävelnimi })
        assertTrue(voimakkuus(Aanitestit.lähtö.renderöi(0.3), 329.6) > 0.02)
    }

    @Test
    fun midiValikkoVaihtaaTilanJaAvaaBluetoothHaun() = runComposeUiTest {
        var bluetooth by mutableStateOf(false)
        setContent {
            Column {
                midiValikko(listOf(Midilaite("a", "Kosketin A")), editori(), Asetukset.miditila, {}, { bluetooth = it },
                    Ominaisuustaso.entries.last(), 60)
                // The search view's close callback clears the flag, which is what the final
                // assertion checks.
                if (bluetooth) BluetoothMidiHaku { bluetooth = false }
            }
        }
        onNodeWithText("Kosketin A").assertExists()
        onNodeWithText("Soinnut").performClick()
        assertEquals(Midisyöttötila.soinnut, Asetukset.miditila)
        onNodeWithText("Lisää Bluetoothilla…").performClick()
        onNodeWithText("Bluetooth MIDI -laitteiden haku ei ole käytettävissä työpöytäversiossa.").assertExists()
        onNodeWithText("Sulje").performClick()
        assertTrue(!bluetooth)
    }

    @Test
    fun nauhoitusTestikytkimelläKirjoittaaTahdin() = runComposeUiTest {
        Nauhoitustesti.päällä = true
        // FIGURENOTER_NAUHOITUSTESTI=1: oletusrytmi c d e f | g g (puolinuotit).
        Nauhoitustesti.rytmi = null
        val e = editori()
        // Frames are stepped by hand through ruutu from here on.
        mainClock.autoAdvance = false
        setContent { Nauhoituskerros(e) }
        nauhoituksenAloitus(e.kappale, e, false, {}, Nauhoitusohjain.Asetukset(
            120.0, e.kappale.tahtilaji, e.kappale.sävellaji, esisyöttö = false, metronomi = false))
        // Rendering 4.1 seconds covers the rhythm: four quarters plus two halves make eight
        // quarter beats, 4 seconds at 120 quarter beats per minute.
        Aanitestit.lähtö.renderöi(4.1)
        ruutu()
        onNodeWithTag("nauhoitus.pysayta").performClick()
        ruutu()
        // A second frame follows the stop click before e.nauhoitus is expected to be null.
        ruutu()
        assertNull(e.nauhoitus)
        assertEquals("cdefgg", e.sävelet().joinToString("") { it.sävelnimi.name })
        assertEquals(listOf(Kesto.puoli, Kesto.puoli), e.kappale.tahdit[1].tapahtumat.map { it.kesto })
    }

    private fun ComposeUiTest.ruutu() { mainClock.advanceTimeByFrame(); waitForIdle() }
}
