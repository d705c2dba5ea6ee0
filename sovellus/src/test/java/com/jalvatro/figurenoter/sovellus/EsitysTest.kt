/*
 * Drives EsitysNakyma with a hand-set playback clock and a Compose clock that advances by hand, so
 * timing is exact. hetki sets the playback time in seconds, and ruutu advances frames by 100 ms
 * and idles. The controller is built for the example song with arguments 0 and 120.0, on
 * Kelloeteneminen over the same clock, with a count-in. Tests read its tila, soiva, pallo and
 * näyttöhetki directly. Keys and the on-screen keyboard go through the view; MIDI input goes
 * through Aanitestit.kosketin.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.jalvatro.figurenoter.soitin.esitys.Esitysohjain
import com.jalvatro.figurenoter.soitin.esitys.Kelloeteneminen
import com.jalvatro.figurenoter.sovellus.esitys.EsitysNakyma
import com.jalvatro.figurenoter.sovellus.esitys.esitysohjain
import com.jalvatro.figurenoter.ydin.MidiViesti
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.Before
import org.junit.Test

/** Esitysnäkymä sellaisenaan (sovelluksessa se on esitys-lipun takana): Ukko Nooa tempossa 120. */
@OptIn(ExperimentalTestApi::class)
class EsitysTest {
    /**
     * The audio test setup runs before every test, not once per class.
     */
    @Before fun alusta() = Aanitestit.alusta()

    private val kello = Testikello()
    private val kappale = Esimerkit.ukkoNooa
    /**
     * esisyöttö true: playback begins with a count-in.
     */
    private val ohjain = esitysohjain(kappale, 0, 120.0, Kelloeteneminen(kello)).apply { esisyöttö = true }
    /**
     * Set by the close callback and checked after Escape.
     */
    private var suljettu = false

    private fun ComposeUiTest.avaa() {
        // With autoAdvance off, frames advance only when ruutu or advanceTimeBy is called.
        mainClock.autoAdvance = false
        setContent { EsitysNakyma(ohjain, kappale, kello, {}, Aanitestit.kosketin, { suljettu = true }) }
        ruutu()
    }

    private fun ComposeUiTest.ruutu() { mainClock.advanceTimeBy(100); waitForIdle() }
    private fun ComposeUiTest.näppäin(k: Key) { onAllNodes(isRoot()).onFirst().performKeyInput { pressKey(k) }; ruutu() }
    /**
     * Moves the playback clock to t seconds, then renders a frame.
     */
    private fun ComposeUiTest.hetki(t: Double) { kello.kello = t; ruutu() }

    @Test
    fun esisyöttöPalloSointutilaJaNäppäimet() = runComposeUiTest {
        avaa()
        // Up raises the tempo by 5 to 125 before play starts; Down puts it back.
        näppäin(Key.DirectionUp)
        onNodeWithText("Tempo 125").assertExists()
        näppäin(Key.DirectionDown)
        näppäin(Key.Spacebar)
        // Esisyöttö laskee tahdin (2 s) ennen ensimmäistä säveltä.
        hetki(0.6)
        // At tempo 120 a beat lasts 0.5 s, so at 0.6 s the count-in is in its second beat,
        // labelled 2.
        onNodeWithContentDescription("Esisyöttö 2").assertExists()
        // 3.3 s is 1.3 s past the 2 s count-in, or 2.6 beats, which the asserts place on the third
        // note (index 2) of the first bar.
        hetki(3.3)
        assertEquals(Esitysohjain.Tila.soi, ohjain.tila)
        // Karaokerivin soiva kohta on tahdin 1 kolmas sävel, ja pallo hyppää siitä neljänteen.
        assertEquals(0 to 2, ohjain.soiva!!.let { it.tahti to it.indeksi })
        assertEquals(3, assertNotNull(ohjain.pallo).kohde)
        // Chord mode shows the name of the next chord.
        onNodeWithTag("esitys.sointutila").performClick()
        ruutu()
        onNodeWithContentDescription("Seuraava sointu: G7").assertExists()
        // Space again pauses.
        näppäin(Key.Spacebar)
        assertEquals(Esitysohjain.Tila.tauolla, ohjain.tila)
        näppäin(Key.Escape)
        assertTrue(suljettu)
    }

    @Test
    fun harjoitteluOdottaaKoskettimistoaJaMidiä() = runComposeUiTest {
        avaa()
        // With the count-in off, practice waits on the first note straight away.
        ohjain.esisyöttö = false
        onNodeWithTag("esitys.harjoittelu").performClick()
        ruutu()
        onNodeWithTag("esitys.koskettimisto").performClick()
        // Koskettimisto liukuu esiin ja siirtää ohjainpalkkia.
        mainClock.advanceTimeBy(1000)
        // Play is pressed after the keyboard has slid in.
        onNodeWithTag("esitys.soita").performClick()
        hetki(1.0)
        // Ensimmäinen c odottaa soittajaa: aika ei etene ilman oikeaa säveltä.
        assertEquals(0.0, ohjain.näyttöhetki)
        // Koskettimiston vasen reuna on c1 (midi 60).
        onNodeWithContentDescription("Koskettimisto").performTouchInput { click(Offset(width / 28f, height * 0.9f)) }
        hetki(1.3)
        assertTrue(ohjain.näyttöhetki > 0.0)
        hetki(3.0)
        // After the first c is played, time runs until display time 0.5, where the second c is
        // due, and stops there.
        assertEquals(0.5, ohjain.näyttöhetki, 1e-9)
        // Toinen c tulee MIDI-koskettimelta.
        Aanitestit.kosketin.välitä(MidiViesti.alas(60))
        Aanitestit.kosketin.välitä(MidiViesti.ylös(60))
        hetki(4.0)
        assertEquals(1.0, ohjain.näyttöhetki, 1e-9)
    }
}
