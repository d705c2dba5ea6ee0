/*
 * Plays songs in the song view and checks which pitches sound by rendering the shared test output
 * and measuring the energy at each track's frequency. The clock is stepped frame by frame, so each
 * click is followed by ruutu before audio is rendered. Mute and solo are toggled on track 1, and
 * playback is started once by button and once by Ctrl+Space.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Raitatieto
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahti
import java.nio.file.Files
import kotlin.test.assertTrue
import org.junit.Before
import org.junit.Test

/** Kappaleen toisto ja näppäinääni kappalenäkymässä; ääni renderöidään talteen ja sen sävelet mitataan. */
@OptIn(ExperimentalTestApi::class)
class ToistoTest {
    @Before fun alusta() = Aanitestit.alusta()

    /**
     * Each test instance gets its own temporary library folder.
     */
    private val kirjasto = Kappalekirjasto(Files.createTempDirectory("kirjasto").toString())

    // Raita 0 soittaa a1:tä (440 Hz), raita 1 fis:ää (185 Hz), kumpikin koko tahdin tempossa 120.
    private val kappale = Kappale(
        nimi = "Kaksi", tempo = 120.0, raidat = listOf(Raitatieto("A"), Raitatieto("B")),
        tahdit = listOf(Tahti(listOf(Sävel(Sävelnimi.a, kesto = Kesto.koko)),
            lisäraidat = listOf(listOf(Sävel(Sävelnimi.f, Oktaavi.pieni, Etumerkki.ylennys, Kesto.koko))))),
    )

    /** Raitojen sävelten voimakkuudet seuraavan sekunnin ajalta. */
    private fun soivat(): Pair<Double, Double> {
        // Renders 1.35 seconds, skips the first 14,400 samples and measures the next 48,000.
        val x = Aanitestit.lähtö.renderöi(1.35).copyOfRange(14_400, 62_400)
        return voimakkuus(x, 440.0) to voimakkuus(x, 185.0)
    }

    /**
     * Ctrl+Space goes to the first root node and starts playback without the play button.
     */
    private fun ComposeUiTest.ctrlVäli() = onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Spacebar) } }

    /** Toiston seuranta pyytää ruudun toisensa perään, joten testin kello siirretään käsin. */
    private fun ComposeUiTest.ruutu() { mainClock.advanceTimeByFrame(); waitForIdle() }

    @Test
    fun soittoNoudattaaMykistystäJaSooloa() = runComposeUiTest {
        mainClock.autoAdvance = false
        setContent { KappaleNakyma(kirjasto, kirjasto.lisää(kappale)) {} }
        ruutu()
        onNodeWithTag("raita-1-mykista").performClick()
        ruutu()
        onNodeWithTag("editori.soita").performClick()
        ruutu()
        val (a, fis) = soivat()
        // The muted track must be more than 30 times quieter than the sounding one.
        assertTrue(a > 0.02 && fis < a / 30, "mykistetty raita soi: $a $fis")
        // Soiton aikana painike pysäyttää.
        onNodeWithContentDescription("Pysäytä").performClick()
        ruutu()
        onNodeWithTag("raita-1-mykista").performClick()
        // Unmuting first and then soloing track 1 leaves only fis sounding, so the second check
        // reverses the first.
        onNodeWithTag("raita-1-yksin").performClick()
        ruutu()
        ctrlVäli()
        ruutu()
        val (a2, fis2) = soivat()
        assertTrue(fis2 > 0.02 && a2 < fis2 / 30, "soolo ei rajannut: $a2 $fis2")
        // Soiva kohta seuraa äänikelloa, ja toisto päättyy kappaleen lopussa.
        ruutu()
        onNodeWithContentDescription("Pysäytä").assertExists()
        // With the 1.35 seconds from soivat, 2.35 seconds have rendered, more than the 2 seconds a
        // whole note lasts at 120.
        Aanitestit.lähtö.renderöi(1.0)
        ruutu()
        onNodeWithContentDescription("Soita").assertExists()
    }

    @Test
    fun sävelenSyöttöSoiJaÄänipalautteenVoiKatkaista() = runComposeUiTest {
        setContent { KappaleNakyma(kirjasto, kirjasto.lisää(Kappale(nimi = "Yksi", tahdit = listOf(Tahti())))) {} }
        // Half a second is rendered before the click, so the later 0.3-second window starts from a
        // known output position.
        Aanitestit.lähtö.renderöi(0.5)
        onNodeWithContentDescription("A").performClick()
        waitForIdle()
        val x = Aanitestit.lähtö.renderöi(0.3)
        assertTrue(voimakkuus(x, 440.0) > 0.02, "syötetty sävel ei soinut")
        try {
            // The sound feedback setting is shared, so finally turns it back on for the other
            // tests.
            Asetukset.äänipalaute = false
            waitForIdle()
            onNodeWithContentDescription("C").performClick()
            waitForIdle()
            // The limit is ten times lower than the 0.02 used to show that a note sounds.
            assertTrue(voimakkuus(Aanitestit.lähtö.renderöi(0.3), 261.6) < 0.002, "äänipalaute soi pois kytkettynä")
        } finally {
            Asetukset.äänipalaute = true
        }
    }
}
