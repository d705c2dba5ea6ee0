package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import com.jalvatro.figurenoter.soitin.DesktopMidikosketin
import com.jalvatro.figurenoter.soitin.DesktopÄänilähtö
import com.jalvatro.figurenoter.soitin.Äänipalaute
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import com.jalvatro.figurenoter.ydin.sanat
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The start as `main` joins it: Sovellus over a library in a temporary folder. */
@OptIn(ExperimentalTestApi::class)
class SovellusTest {
    companion object {
        private val koti = Files.createTempDirectory("koti").toFile()

        @BeforeClass @JvmStatic
        fun alusta() {
            // The settings and the library stay in the temporary home, as in main.
            System.setProperty("user.home", koti.path)
            Locale.setDefault(Locale.forLanguageTag("fi"))
            Sovelluksenkieli.käynnistä()
            Ominaisuudet.alusta()
            Ääni.palaute = Äänipalaute(DesktopÄänilähtö())
            Midi.kosketin = DesktopMidikosketin()
        }
    }

    private val kansio = Files.createTempDirectory(koti.toPath(), "kirjasto").toFile()

    private fun ComposeUiTest.odota(teksti: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(teksti).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.näkyy(teksti: String) = onAllNodesWithText(teksti).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun tyhjäKirjastoSaaEsimerkit() = runComposeUiTest {
        setContent { Sovellus(Kappalekirjasto(kansio.path)) }
        odota("Elefanttimarssi")
        assertTrue(näkyy("Ukko Nooa") && näkyy("Tuiki tuiki tähtönen"))
        assertEquals(3, kansio.listFiles()!!.count { it.name.endsWith(".figurenotes") })
        // Every note of the third bar gets its own syllable.
        assertEquals("o-li kun-non", Esimerkit.ukkoNooa.sanat(2))
    }

    @Test
    fun komentorivinTiedostoAvataan() = runComposeUiTest {
        val laulu = Esimerkit.ukkoNooa.copy(nimi = "Testilaulu")
        val tiedosto = ValittuTiedosto("testilaulu.figurenotes", Kuvionuottitiedosto(laulu).kirjoita().toByteArray())
        var avattu = false
        setContent { Sovellus(Kappalekirjasto(kansio.path), tiedosto) { avattu = true } }
        odota("Testilaulu")
        waitUntil(timeoutMillis = 5_000) { avattu }
        // The song view is open, not the start screen with its cards.
        assertTrue(!näkyy("Elefanttimarssi"))
        assertTrue(File(kansio, "Testilaulu.figurenotes").isFile)
    }

    @Test
    fun lukukelvotonTiedostoIlmoitetaan() = runComposeUiTest {
        val tiedosto = ValittuTiedosto("rikki.figurenotes", "{ei json".toByteArray())
        setContent { Sovellus(Kappalekirjasto(kansio.path), tiedosto) }
        odota("Tiedosto ei ole kelvollista JSONia.")
        // The program goes on: the library is still there behind the dialog.
        assertTrue(näkyy("Elefanttimarssi"))
    }
}
