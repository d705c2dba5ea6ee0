package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.jalvatro.figurenoter.sovellus.editori.Editori
import com.jalvatro.figurenoter.sovellus.editori.MuokattavaSivu
import com.jalvatro.figurenoter.sovellus.editori.Sävelvalinta
import com.jalvatro.figurenoter.sovellus.editori.suoritaKomento
import com.jalvatro.figurenoter.sovellus.piirto.rememberNuottitekstit
import com.jalvatro.figurenoter.ydin.Editorikomento
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kappaleoletukset
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Sivuasettelu
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.Tahtilaji
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Song view and editor as Sovellus joins them, over a library in a temporary folder. */
@OptIn(ExperimentalTestApi::class)
class MuokkausTest {
    companion object {
        private val koti = Files.createTempDirectory("koti").toFile()

        @BeforeClass @JvmStatic
        fun alusta() {
            SovellusTest.alusta()
        }
    }

    private val kirjasto = Kappalekirjasto(Files.createTempDirectory(koti.toPath(), "kirjasto").toFile().path)

    /** One full 4/4 bar c d e f. */
    private val laulu = Kappale(nimi = "Testilaulu",
        tahdit = listOf(Tahti(listOf(Sävelnimi.c, Sävelnimi.d, Sävelnimi.e, Sävelnimi.f).map { Sävel(it) })))

    private fun ComposeUiTest.odota(ehto: () -> Boolean) = waitUntil(timeoutMillis = 20_000, condition = ehto)

    private fun ComposeUiTest.näkyy(teksti: String) = onAllNodesWithText(teksti).fetchSemanticsNodes().isNotEmpty()

    /** Adds [kappale] to the library and opens it from its card on the start screen. */
    private fun ComposeUiTest.avaa(kappale: Kappale = laulu): String {
        val polku = kirjasto.lisää(kappale)
        setContent { Sovellus(kirjasto) }
        val kortti = "aloitus.kappale.${kappale.nimi}"
        odota { onAllNodesWithTag(kortti).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(kortti).performClick()
        odota { onAllNodesWithTag("otsikko").fetchSemanticsNodes().isNotEmpty() }
        return polku
    }

    /** Back to the start screen; returns the song as the library now holds it. */
    private fun ComposeUiTest.sulje(polku: String): Kappale {
        onNodeWithContentDescription("Kappaleet").performClick()
        odota { onAllNodesWithTag("otsikko").fetchSemanticsNodes().isEmpty() }
        return kirjasto.lue(polku).kappale
    }

    private fun ComposeUiTest.näppäin(näppäimet: List<Key>) = onRoot().performKeyInput { näppäimet.forEach { pressKey(it) } }

    private fun ComposeUiTest.ctrl(näppäin: Key, vaihto: Boolean = false) = onRoot().performKeyInput {
        withKeyDown(Key.CtrlLeft) { if (vaihto) withKeyDown(Key.ShiftLeft) { pressKey(näppäin) } else pressKey(näppäin) }
    }

    private fun Kappale.sävelet(tahti: Int) = tahdit[tahti].tapahtumat.map { (it as Sävel).sävelnimi }

    @Test
    fun kappaleAvataanTallentuuItsestäänJaSuljetaan() = runComposeUiTest {
        val polku = avaa()
        onNodeWithContentDescription("G").performClick()
        // Autosave writes the edit while the song is still open.
        odota { kirjasto.lue(polku).kappale.tahdit.size == 2 }
        assertEquals(listOf(Sävelnimi.g), sulje(polku).sävelet(1))
        assertTrue(näkyy("Testilaulu"))
    }

    @Test
    fun nimiJaTekijätTallennetaan() = runComposeUiTest {
        val polku = avaa()
        onNodeWithTag("otsikko").performClick()
        odota { näkyy("Nimi ja tekijät") }
        val kentät = onAllNodes(hasSetTextAction())
        kentät[0].performTextReplacement("  Uusi nimi ")
        kentät[1].performTextReplacement("Säveltäjä")
        kentät[2].performTextReplacement("   ")
        onNodeWithText("Tallenna").performClick()
        odota { !näkyy("Nimi ja tekijät") }
        val k = sulje(polku)
        assertEquals("Uusi nimi", k.nimi)
        assertEquals("Säveltäjä", k.tekijä)
        assertNull(k.sanoittaja)
    }

    @Test
    fun kappaleenAsetuksetJaOletukset() = runComposeUiTest {
        val polku = avaa()
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.AltLeft) { pressKey(Key.I) } } }
        odota { onAllNodesWithTag("kappaleenAsetukset").fetchSemanticsNodes().isNotEmpty() }
        repeat(2) { onNodeWithTag("kappaleenAsetukset.tempo.plus").performMouseInput { click() } }
        // The page still takes the note keys while a control of the panel holds the focus.
        näppäin(listOf(Key.A))
        onNodeWithTag("kappaleenAsetukset.tahtilaji").performClick()
        onNodeWithText("3/4").performClick()
        odota { onAllNodesWithText("108").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("kappaleenAsetukset.oletuksiksi").performClick()
        try {
            val uusi = Uudetkappaleet.uusi()
            assertEquals(Tahtilaji(3, 4) to 108.0, uusi.tahtilaji to uusi.tempo)
        } finally {
            Uudetkappaleet.tallenna(Kappaleoletukset.tehdas)
        }
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { withKeyDown(Key.AltLeft) { pressKey(Key.I) } } }
        odota { onAllNodesWithTag("kappaleenAsetukset").fetchSemanticsNodes().isEmpty() }
        val k = sulje(polku)
        assertEquals(Tahtilaji(3, 4) to 108.0, k.tahtilaji to k.tempo)
        assertEquals(listOf(Sävelnimi.a), k.sävelet(1))
    }

    @Test
    fun näppäimilläSävelet_soinnut_kohdistinJaKumoaminen() = runComposeUiTest {
        val polku = avaa()
        // C at the end opens a new bar; 2 sets a half note for E.
        // ← moves the cursor back before E, and D goes there.
        näppäin(listOf(Key.C, Key.Two, Key.E, Key.DirectionLeft, Key.D))
        ctrl(Key.Z)
        ctrl(Key.Z, vaihto = true)
        ctrl(Key.Y)
        // M switches to the chords; → selects the first place; G7 and space place the chord.
        näppäin(listOf(Key.M, Key.DirectionRight, Key.G, Key.Seven, Key.Spacebar))
        val k = sulje(polku)
        assertEquals(listOf(Sävelnimi.c, Sävelnimi.d, Sävelnimi.e), k.sävelet(1))
        assertEquals(listOf(Kesto.neljäsosa, Kesto.puoli, Kesto.puoli), k.tahdit[1].tapahtumat.map { it.kesto })
        assertEquals(listOf("G7" to 0.0), k.tahdit[0].soinnut.map { it.sointu.nimi to it.isku })
    }

    @Test
    fun kumoaPainikeEiVieNäppäimiä() = runComposeUiTest {
        val polku = avaa()
        näppäin(listOf(Key.C))
        // The clicked undo button turns disabled; the keys must still reach the page.
        onNodeWithTag("kumoa").performMouseInput { click() }
        näppäin(listOf(Key.D))
        assertEquals(listOf(Sävelnimi.d), sulje(polku).sävelet(1))
    }

    @Test
    fun sävelpaneeliJaSointupaletti() = runComposeUiTest {
        val polku = avaa(Uudetkappaleet.uusi())
        // A new chord sheet opens in the palette with the first place selected.
        // The key's own chords come first, then the roots with the chosen accidental and suffix.
        onAllNodesWithTag("paletti.C")[0].performMouseInput { click() }
        onAllNodesWithTag("paletti.F")[1].performClick()
        // M shows the note panel; the keys still reach the page though the clicked palette left.
        näppäin(listOf(Key.M))
        näppäin(listOf(Key.E))
        onNodeWithContentDescription("Ylennys").performClick()
        onNodeWithContentDescription("D").performClick()
        val k = sulje(polku)
        assertEquals(Kappalelaji.kuvionuotti, k.laji)
        assertEquals(listOf("C", "F"), k.tahdit[0].soinnut.map { it.sointu.nimi })
        assertEquals(listOf(Sävel(Sävelnimi.e), Sävel(Sävelnimi.d, etumerkki = Etumerkki.ylennys)), k.tahdit[0].tapahtumat.take(2))
    }

    @Test
    fun napautusJaVedot() = runComposeUiTest {
        val polku = kirjasto.lisää(Esimerkit.ukkoNooa)
        lateinit var editori: Editori
        lateinit var asettelu: Sivuasettelu
        setContent {
            val alue = rememberCoroutineScope()
            editori = remember { Editori(kirjasto, polku, alue) }
            val tekstit = rememberNuottitekstit()
            asettelu = remember(editori.kappale) { Sivuasettelu(editori.kappale, 900.0, mitoitus = tekstit.mitoitus) }
            MuokattavaSivu(editori, asettelu, tekstit, 1f)
        }
        waitForIdle()
        val t0 = asettelu.tahdit[0]
        val p = t0.kaista(0)!!.paikat[1]
        fun px(x: Double, y: Double) = Offset((x * density.density).toFloat(), (y * density.density).toFloat())
        val y = t0.y + t0.kaista(0)!!.y + 21
        fun vedä(a: Offset, b: Offset) = onRoot().performTouchInput {
            down(a); repeat(10) { moveTo(a + (b - a) * ((it + 1) / 10f)) }; up()
        }
        onRoot().performTouchInput { click(px(t0.x + p.x + 8, y)) }
        waitForIdle()
        assertEquals(Sävelvalinta(0, 1), editori.tila.valittu)
        // Dragging the right edge one place further doubles the note.
        vedä(px(t0.x + p.x + p.leveys, y), px(t0.x + p.x + 2 * p.leveys, y))
        waitForIdle()
        assertEquals(Kesto.puoli, editori.kappale.tahdit[0].tapahtumat[1].kesto)
        // An arrow key moves the selection to the next, quarter, note; the dot keeps that note's length.
        suoritaKomento(editori, Editorikomento.kohdistin(1))
        suoritaKomento(editori, Editorikomento.vaihdaPiste)
        assertEquals(Kesto.neljäsosa to true, editori.kappale.tahdit[0].tapahtumat[2].let { it.kesto to it.pisteellinen })
        // The chord C of bar 1 is dragged into bar 2 as one undo step.
        val t1 = asettelu.tahdit[1]
        val sointu = t0.soinnut[0]
        vedä(px(t0.x + sointu.x + 5, t0.y + t0.sointuraitaY + 12), px(t1.x + t1.leveys - 20, t1.y + t1.sointuraitaY + 12))
        waitForIdle()
        assertEquals(emptyList(), editori.kappale.tahdit[0].soinnut)
        assertEquals(listOf("G7", "C"), editori.kappale.tahdit[1].soinnut.map { it.sointu.nimi })
        editori.kumoa()
        assertEquals(listOf("C"), editori.kappale.tahdit[0].soinnut.map { it.sointu.nimi })
    }
}
