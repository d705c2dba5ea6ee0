/*
 * Compose UI tests for the settings view and its global state in Asetusnäkymä, switching the app
 * language, the about screen with its third-party licence texts, the local help server and the
 * shortcut sheet. Each test composes Sovellus on a library in its own temporary directory.
 * avaaUkkoNooa goes from the start screen into the editor for the example song. The tests that
 * replace global objects, such as Ohjeselain.avaa, the app language or the open settings view, put
 * them back afterwards, because those objects outlive a single test.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.*
import com.jalvatro.figurenoter.ydin.Sovelluskieli
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Test

/** Settings, language, about, help and the shortcut sheet. */
@OptIn(ExperimentalTestApi::class)
class AsetuksetTest {
    companion object {
        @BeforeClass @JvmStatic fun alusta() = SovellusTest.alusta()
    }

    private val kirjasto = Kappalekirjasto(Files.createTempDirectory("g1asetukset").toFile().path)

    /**
     * Waits for the example song's card, opens it, then waits for the editor's help button;
     * waitForIdle lets the editor settle before the tests send keys to the focused node.
     */
    private fun ComposeUiTest.avaaUkkoNooa() {
        setContent { Sovellus(kirjasto) }
        g1Odota("aloitus.kappale.Ukko Nooa", tag = true)
        onNodeWithTag("aloitus.kappale.Ukko Nooa").performClick()
        g1Odota("editori.ohje", tag = true)
        waitForIdle()
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun asetuksetPikanäppäimelläJaRattaasta() = runComposeUiTest {
        // The Ctrl+comma event is built directly and passed to Asetusnäkymä.näppäin, whose boolean
        // result is checked: false while the blocking view is present, true after it is gone.
        val ctrlPilkku = KeyEvent(Key.Comma, KeyEventType.KeyDown, isCtrlPressed = true)
        // This is Compose state, so setting it to false recomposes the content and drops
        // AsetusnäkymänEsto from the tree.
        var estävä by mutableStateOf(true)
        setContent {
            Sovellus(kirjasto)
            if (estävä) AsetusnäkymänEsto(true)
        }
        g1Odota("aloitus.asetukset", tag = true)
        assertFalse(Asetusnäkymä.näppäin(ctrlPilkku))
        // The view that blocked the shortcut is gone, so the shortcut works again.
        estävä = false
        waitForIdle()
        assertTrue(Asetusnäkymä.näppäin(ctrlPilkku))
        // Every listed section tag must appear, which shows that the shortcut opened the view.
        listOf("kieli", "ominaisuudet", "aanipalaute", "uudet.tahtilaji", "uudet.savellaji", "uudet.tempo",
            "miditila", "lisenssi", "paivitykset", "versio", "tietoja").forEach { g1Odota("asetukset.$it", tag = true) }
        onNodeWithTag("asetukset.sulje").performClick()
        // The close button clears Asetusnäkymä.auki and the gear button sets it again; sulje at
        // the end leaves the view closed for later tests.
        assertFalse(Asetusnäkymä.auki)
        onNodeWithTag("aloitus.asetukset").performClick()
        assertTrue(Asetusnäkymä.auki)
        Asetusnäkymä.sulje()
    }

    @Test
    fun kieliVaihtuuKokoKäyttöliittymään() = runComposeUiTest {
        try {
            // Kieliymparisto wraps the whole app, so a language change reaches every screen, which
            // the checks after closing settings rely on.
            setContent { Kieliymparisto { Sovellus(kirjasto) } }
            g1Odota("Uusi kappale")
            Asetusnäkymä.avaa()
            onNodeWithTag("asetukset.kieli").performClick()
            onNodeWithTag("asetukset.kieli.englanti").performClick()
            g1Odota("Settings")
            // The choice is persisted: reading it back through Asetusvarasto gives englanti.
            assertEquals(Sovelluskieli.englanti, Sovelluskieli.lue(Asetusvarasto::teksti))
            onNodeWithTag("asetukset.sulje").performClick()
            g1Odota("New song")
            assertTrue(g1Näkyy("Songs") && g1Näkyy("Open"))
            Asetusnäkymä.avaa()
            onNodeWithTag("asetukset.kieli").performClick()
            // The test expects Finnish titles once the system language is chosen again.
            onNodeWithTag("asetukset.kieli.järjestelmä").performClick()
            g1Odota("Asetukset")
        } finally {
            // Runs even when an assertion fails, so later tests start in the system language with
            // settings closed.
            Sovelluksenkieli.vaihda(Sovelluskieli.järjestelmä)
            Asetusnäkymä.sulje()
        }
    }

    @Test
    fun tietojaKomponentitJaLisenssitekstit() = runComposeUiTest {
        setContent { Sovellus(kirjasto) }
        g1Odota("aloitus.tietoja", tag = true)
        onNodeWithTag("aloitus.tietoja").performClick()
        g1Odota("tietoja.komponentti.Noto Serif", tag = true)
        onNodeWithTag("tietoja.komponentti.Noto Serif").performClick()
        waitUntil(timeoutMillis = 20_000) {
            onAllNodesWithText("SIL OPEN FONT LICENSE", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Every component shipped on the desktop has its texts on the class path; Android ones are left out.
        val komponentit = Kolmannenosapuolenkomponentit.alustalle(Alustalaji.työpöytä)
        assertTrue(komponentit.none { it.nimi == "ML Kit Text Recognition" })
        // Each component's licence file, where it has one, and its notice files must load as
        // non-blank text; the path is used as the assertion message.
        runBlocking {
            komponentit.flatMap { listOfNotNull(it.lisenssi.tiedosto) + it.ilmoitukset }
                .forEach { assertTrue(lueLisenssiteksti(it).isNotBlank(), it) }
        }
    }

    @Test
    fun ohjePaikalliseltaPalvelimelta() = runComposeUiTest {
        // The browser launcher is replaced with one that records the URI, so no real browser
        // opens; the original is restored in finally.
        val selain = Ohjeselain.avaa
        var osoite: URI? = null
        Ohjeselain.avaa = { osoite = it }
        try {
            avaaUkkoNooa()
            // F1 sent to the focused node opens help.
            onNode(isFocused()).performKeyInput { pressKey(Key.F1) }
            waitUntil(timeoutMillis = 10_000) { osoite != null }
            val uri = osoite!!
            assertEquals("127.0.0.1", uri.host)
            // The page is fetched over HTTP from the loopback server and must be the Finnish help
            // page.
            assertTrue("<html lang=\"fi\">" in uri.toURL().readText())
            // Only the listed help files are served.
            val muu = URI("http://127.0.0.1:${uri.port}/Ohje/tiedostot.txt").toURL().openConnection() as HttpURLConnection
            assertEquals(404, muu.responseCode)
            // Where no browser opens, the help says so.
            Ohjeselain.avaa = { throw UnsupportedOperationException() }
            onNodeWithTag("editori.ohje").performClick()
            g1Odota("Ohje")
        } finally {
            Ohjeselain.avaa = selain
        }
    }

    @Test
    fun pikanäppäinluettelo() = runComposeUiTest {
        avaaUkkoNooa()
        // Holding Ctrl while pressing slash opens the shortcut sheet.
        onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Slash) } }
        g1Odota("Pikanäppäimet")
        assertTrue(g1Näkyy("Nuottien kirjoitus") && g1Näkyy("Kirjoita sävel"))
    }
}
