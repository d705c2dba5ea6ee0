/*
 * Compose UI tests for editing a song in KappaleNakyma: lyrics entry, the bar menu, the bar
 * clipboard, repeats, line-break mode, tracks, transposition, zoom, duration notices and import
 * notes. avaa adds a song to a library under a temporary home directory and composes the view.
 * Each test then sends keys through näppäin or touches at offsets measured from the title node.
 * tallennettu checks the song saved on disk, polling for up to 10 s until a predicate holds.
 * Asetukset.ominaisuustaso and tahtejaRivilla are global settings that every test leaves restored.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.jalvatro.figurenoter.sovellus.editori.Muistileikepöytä
import com.jalvatro.figurenoter.sovellus.editori.Tahtileikepoyta
import com.jalvatro.figurenoter.ydin.Epävarmuus
import com.jalvatro.figurenoter.ydin.Etumerkki
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kesto
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Ominaisuustaso
import com.jalvatro.figurenoter.ydin.Soitin
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelala
import com.jalvatro.figurenoter.ydin.Sävellaji
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahti
import com.jalvatro.figurenoter.ydin.midi
import com.jalvatro.figurenoter.ydin.onKertauksia
import com.jalvatro.figurenoter.ydin.raidanNimi
import com.jalvatro.figurenoter.ydin.raidanSoitin
import com.jalvatro.figurenoter.ydin.raidanVoimakkuus
import com.jalvatro.figurenoter.ydin.raitoja
import com.jalvatro.figurenoter.ydin.sanat
import com.jalvatro.figurenoter.ydin.uusiSointulehti
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test

/** Kappalenäkymän editointi: näppäimet, valikot ja eleet; tulos luetaan tallennetusta kappaleesta. */
@OptIn(ExperimentalTestApi::class)
class EditoriTest {
    companion object {
        /**
         * One temporary home serves the whole class; each test instance makes its own library
         * directory inside it.
         */
        private val koti = Files.createTempDirectory("koti").toFile()

        @BeforeClass @JvmStatic
        fun alusta() {
            SovellusTest.alusta()
            // Replaces Tahtileikepoyta.leikepöytä with a Muistileikepöytä once for the class, so
            // every test's copy and paste go through that object.
            Tahtileikepoyta.leikepöytä = Muistileikepöytä()
        }
    }

    private val kirjasto = Kappalekirjasto(Files.createTempDirectory(koti.toPath(), "kirjasto").toString())
    /**
     * Captured when the instance is created, before any test changes the level, so palauta can put
     * it back.
     */
    private val taso = Asetukset.ominaisuustaso
    private val ukko = Esimerkit.ukkoNooa

    /**
     * Restores the feature level and resets bars per row to 4, which zoomausJaTahtejaRivilla
     * changes to 3.
     */
    @After fun palauta() { Asetukset.ominaisuustaso = taso; Asetukset.tahtejaRivilla = 4 }

    /**
     * With kaikki true the feature level is raised to all features before composing, as the
     * repeat, line-break and track tests do. The returned path is what tallennettu reads back.
     */
    private fun ComposeUiTest.avaa(k: Kappale, kaikki: Boolean = false): String {
        if (kaikki) Asetukset.ominaisuustaso = Ominaisuustaso.kaikki
        val polku = kirjasto.lisää(k)
        setContent { KappaleNakyma(kirjasto, polku) {} }
        waitForIdle()
        return polku
    }

    /**
     * Any exception from reading the file or from the predicate counts as false and the poll goes
     * on. A partly written file, or an index such as tahdit[3] that is not there yet, just means
     * keep waiting.
     */
    private fun ComposeUiTest.tallennettu(polku: String, ehto: (Kappale) -> Boolean) =
        waitUntil(timeoutMillis = 10_000) { runCatching { ehto(kirjasto.lue(polku).kappale) }.getOrDefault(false) }

    /**
     * Keys go to the first root node: each named modifier is pressed down in order, then the key
     * is pressed, then the modifiers are released in the same order.
     */
    private fun ComposeUiTest.näppäin(key: Key, vararg pidä: String) =
        onAllNodes(isRoot()).onFirst().performKeyInput { pidä.forEach { keyDown(muokkain(it)) }; pressKey(key); pidä.forEach { keyUp(muokkain(it)) } }

    /**
     * Any name other than ctrl or alt maps to left Shift.
     */
    private fun muokkain(nimi: String) = when (nimi) { "ctrl" -> Key.CtrlLeft; "alt" -> Key.AltLeft; else -> Key.ShiftLeft }

    /** Ensimmäisen rivin kohta [x] dp sivun vasemmasta reunasta (30: ensimmäinen tahti); sivu alkaa otsikon alta. */
    private fun ComposeUiTest.tahti0(x: Int = 30): Offset {
        // Bounds are in pixels, so dp offsets are multiplied by the density. At density 2 and x
        // 30, the point is 60 px right of the title's left edge and 100 px below its bottom.
        val o = onNodeWithTag("otsikko").fetchSemanticsNode().boundsInRoot
        return Offset(o.left + x * density.density, o.bottom + 50 * density.density)
    }

    /** Ukko Nooan ensimmäisellä rivillä toinen tahti on kohdassa 350 ja neljäs (viimeinen) kohdassa 850. */
    private fun ComposeUiTest.painaTahtia(x: Int = 30) = tahti0(x).let { k -> onAllNodes(isRoot()).onFirst().performTouchInput { longClick(k) } }

    @Test
    fun sanatTavutetaanJaLiitettyTekstiJaetaanTahteihin() = runComposeUiTest {
        // In the chord panel, Right and then Enter begin lyric entry. The two typed lines fill
        // bars 0 and 1 and are hyphenated on save, so oli is stored as o-li.
        val p = avaa(ukko)
        onNodeWithTag("paneeli.soinnut").performClick()
        näppäin(Key.DirectionRight)
        näppäin(Key.Enter)
        onNode(hasSetTextAction()).performTextReplacement("oli kunnon\nla la la la")
        tallennettu(p) { it.sanat(0) == "o-li kun-non" && it.sanat(1) == "la la la la" }
        // Muokkaus siirtyy seuraavaan tahtiin; Enter vie siitä eteenpäin.
        onNode(hasSetTextAction()).assertTextEquals(ukko.sanat(2))
        // Enter inside the field moves on from bar 2 to bar 3.
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Enter) }
        onNode(hasSetTextAction()).assertTextEquals(ukko.sanat(3))
    }

    @Test
    fun tahtivalikkoAukeaaPitkälläPainalluksella() = runComposeUiTest {
        val p = avaa(ukko)
        // Viimeisen tahdin perään tulee tyhjä tahti kappaleen loppuun, keskimmäisen perään heti sen jälkeen.
        painaTahtia(850)
        onNodeWithText("Lisää tahti").performClick()
        // Adding after the last bar takes 4 bars to 5: the new bar 4 is empty and bar 3 keeps its
        // lyrics.
        tallennettu(p) { it.tahdit.size == 5 && it.sanat(3) == ukko.sanat(3) && it.sanat(4) == "" }
        painaTahtia(350)
        onNodeWithText("Lisää tahti").performClick()
        // Adding after the second bar (index 1) puts an empty bar at index 2 and shifts the old
        // bar 2 to index 3, taking 5 bars to 6.
        tallennettu(p) { it.tahdit.size == 6 && it.sanat(1) == ukko.sanat(1) && it.sanat(2) == "" && it.sanat(3) == ukko.sanat(2) }
        painaTahtia()
        onNodeWithText("Poista tahti").performClick()
        // Deleting the first bar shifts everything down, so the original second bar is now first.
        tallennettu(p) { it.tahdit.size == 5 && it.sanat(0) == ukko.sanat(1) }
    }

    @Test
    fun tahtienLeikepöytä() = runComposeUiTest {
        val p = avaa(ukko)
        // Kohdistin on lopussa: ⇧← valitsee kaksi viimeistä tahtia.
        näppäin(Key.DirectionLeft, "shift")
        // Copy and then paste inserts the two copied bars, taking 4 to 6, and bar 4 now holds the
        // old bar 2's lyrics.
        näppäin(Key.C, "ctrl")
        näppäin(Key.V, "ctrl")
        tallennettu(p) { it.tahdit.size == 6 && it.sanat(4) == ukko.sanat(2) }
        // Ctrl+D duplicates the two selected bars, making 8.
        näppäin(Key.D, "ctrl")
        tallennettu(p) { it.tahdit.size == 8 }
        // Ctrl+X cuts two, back to 6.
        näppäin(Key.X, "ctrl")
        tallennettu(p) { it.tahdit.size == 6 }
        // Leikkauksen jälkeen kohdistin on viimeisessä tahdissa, jonka päälle liitetään.
        näppäin(Key.V, "ctrl", "alt")
        // Ctrl+Alt+V pastes over: the two pasted bars replace the last bar and add one, so 6
        // becomes 7, with the old bars 2 and 3 at indices 5 and 6.
        tallennettu(p) { it.tahdit.size == 7 && it.sanat(5) == ukko.sanat(2) && it.sanat(6) == ukko.sanat(3) }
    }

    @Test
    fun kertauksetNäppäimelläJaValikosta() = runComposeUiTest {
        val p = avaa(ukko, kaikki = true)
        // The first press sets the repeat start on bar 0 and the end on bar 3; the second press
        // clears every repeat.
        näppäin(Key.R, "ctrl", "shift")
        tallennettu(p) { it.tahdit[0].kertausAlkaa == true && it.tahdit[3].kertausLoppuu != null }
        näppäin(Key.R, "ctrl", "shift")
        tallennettu(p) { !it.onKertauksia }
        // The single-bar repeat from the long-press menu puts both marks on bar 0 and none on bar
        // 1.
        painaTahtia()
        onNodeWithTag("tahti.kertaus").performClick()
        onNodeWithTag("kertaus.kertaaTahti").performClick()
        tallennettu(p) { it.tahdit[0].kertausAlkaa == true && it.tahdit[0].kertausLoppuu != null && it.tahdit[1].kertausAlkaa == null }
    }

    @Test
    fun rivijakotila() = runComposeUiTest {
        val p = avaa(ukko, kaikki = true)
        val kohta = tahti0()
        näppäin(Key.L, "ctrl", "shift")
        // In line-break mode, a click on the first bar sets its rivinvaihto flag; the done button
        // then leaves the mode and disappears.
        onAllNodes(isRoot()).onFirst().performTouchInput { click(kohta) }
        tallennettu(p) { it.tahdit[0].rivinvaihto == true }
        onNodeWithTag("rivijako.valmis").performClick()
        onNodeWithTag("rivijako.valmis").assertDoesNotExist()
    }

    @Test
    fun raidat() = runComposeUiTest {
        val p = avaa(ukko, kaikki = true)
        onNodeWithTag("raidat").performClick()
        onNodeWithTag("raita-lisaa").performClick()
        // Adding a track makes two.
        tallennettu(p) { it.raitoja == 2 }
        fun valikko(kohta: String) {
            // Long press on the first node tagged raita-1 opens that track's menu; onFirst keeps
            // it working when the tag matches more than one node.
            onAllNodesWithTag("raita-1").onFirst().performTouchInput { longClick() }
            onNodeWithTag(kohta).performClick()
        }
        valikko("raita-nimea")
        onNodeWithTag("raita-nimi").performTextReplacement("Basso")
        onNodeWithTag("raita-nimi-ok").performClick()
        valikko("raita-soitin"); onNodeWithTag("raita-soitin-basso").performClick()
        valikko("raita-voimakkuus"); onNodeWithTag("raita-voimakkuus-50").performClick()
        // The name, the instrument and the volume are all saved for track 1, the 50 option being
        // stored as 0.5.
        tallennettu(p) { it.raidanNimi(1) == "Basso" && it.raidanSoitin(1) == Soitin.basso && it.raidanVoimakkuus(1) == 0.5 }
        // Mute on track 0 and solo on track 1 are separate toggles, and both stay selected.
        onAllNodesWithTag("raita-0-mykista").onFirst().performClick()
        onAllNodesWithTag("raita-1-yksin").onFirst().performClick()
        onAllNodesWithTag("raita-0-mykista").onFirst().assertIsSelected()
        onAllNodesWithTag("raita-1-yksin").onFirst().assertIsSelected()
        onAllNodesWithTag("raita-0").onFirst().performClick()
        onAllNodesWithTag("raita-0").onFirst().assertIsSelected()
        // Deleting from the second track's menu leaves one track.
        valikko("raita-poista")
        tallennettu(p) { it.raitoja == 1 }
    }

    @Test
    fun transponointiNäppäimilläJaValikosta() = runComposeUiTest {
        val p = avaa(ukko)
        näppäin(Key.DirectionUp, "ctrl", "alt")
        // One step up changes the key to D flat and raises the first note to midi 61.
        tallennettu(p) { it.sävellaji == Sävellaji(Sävelnimi.d, Etumerkki.alennus) && (it.tahdit[0].tapahtumat[0] as Sävel).midi == 61 }
        onNodeWithTag("editori.transponoi").performClick()
        onNodeWithTag("transponoi.alas").performClick()
        // Transposing down from the menu restores the key and every bar exactly.
        tallennettu(p) { it.sävellaji == ukko.sävellaji && it.tahdit == ukko.tahdit }
    }

    @Test
    fun sävelalanYlittäväTransponointiIlmoitetaan() = runComposeUiTest {
        // A single whole note h in the three-line octave; going down later gives Sävelala.suurin -
        // 1, so this note is at the top of the range.
        val p = avaa(Kappale(nimi = "Korkea", tahdit = listOf(Tahti(listOf(Sävel(Sävelnimi.h, Oktaavi.kolmiviivainen, kesto = Kesto.koko))))))
        näppäin(Key.DirectionUp, "ctrl", "alt")
        // The failed step shows a notice and leaves the note where it was, as the later check
        // shows.
        onNodeWithText("Transponointi ei onnistu").assertExists()
        onNodeWithText("Sulje").performClick()
        // Ilmoituksen jälkeen näppäimet toimivat taas sivulla.
        näppäin(Key.DirectionDown, "ctrl", "alt")
        // One semitone down works and ends one below Sävelala.suurin.
        tallennettu(p) { (it.tahdit[0].tapahtumat[0] as Sävel).midi == Sävelala.suurin - 1 }
    }

    @Test
    fun zoomausJaTahtejaRivilla() = runComposeUiTest {
        // The extra verse adds a text node below the music, which is used to measure how the
        // layout shifts.
        avaa(ukko.copy(lisäsäkeistöt = listOf("Toinen säe")))
        // The title's height in pixels follows the zoom level.
        fun korkeus() = onNodeWithTag("otsikko").fetchSemanticsNode().size.height
        fun säe() = onNodeWithText("Toinen säe").fetchSemanticsNode().boundsInRoot
        val h = korkeus()
        // Ctrl+= zooms in, Ctrl+0 returns to exactly the starting height, and Ctrl+- zooms out.
        näppäin(Key.Equals, "ctrl")
        assertTrue(korkeus() > h)
        näppäin(Key.Zero, "ctrl")
        assertEquals(h, korkeus())
        näppäin(Key.Minus, "ctrl")
        assertTrue(korkeus() < h)
        näppäin(Key.Zero, "ctrl")
        // The pinch is centred 120 dp below the verse, on the page. The fingers start 40 px either
        // side of the centre and spread to 160 px, which zooms in.
        val c = Offset(säe().center.x, säe().bottom + 120 * density.density)
        onAllNodes(isRoot()).onFirst().performTouchInput {
            pinch(c - Offset(40f, 0f), c - Offset(160f, 0f), c + Offset(40f, 0f), c + Offset(160f, 0f))
        }
        waitForIdle()
        assertTrue(korkeus() > h)
        näppäin(Key.Zero, "ctrl")
        // Kolme tahtia rivillä: neljäs tahti siirtyy toiselle riville ja säe alemmas.
        val y = säe().top
        // The bars-per-row choice is in the zoom menu; palauta sets it back to 4 after the test.
        onNodeWithTag("editori.zoomaus").performClick()
        onNodeWithTag("asettelu.tahtejaRivilla.3").performClick()
        waitForIdle()
        assertTrue(säe().top > y)
    }

    @Test
    fun kestoJaLajinvaihtoIlmoitetaanSivulla() = runComposeUiTest {
        // The first bar has three notes of the default duration and the second has one whole note;
        // the notice expected is for bar 1.
        avaa(Kappale(nimi = "Lyhyt", tahdit = listOf(Tahti(List(3) { Sävel(Sävelnimi.c) }), Tahti(listOf(Sävel(Sävelnimi.e, kesto = Kesto.koko))))))
        // No notice shows at first; it appears once the cursor has moved left twice, into the
        // first bar.
        onNodeWithTag("editori.kestohuomautus").assertDoesNotExist()
        näppäin(Key.DirectionLeft)
        näppäin(Key.DirectionLeft)
        onNodeWithText("Tahti 1: Tahdista puuttuu yksi isku").assertExists()
        // Tyhjä sointulehti: ensikäyttövihje, ja sävel tekee siitä kuvionuotin.
        val toinen = kirjasto.lisää(uusiSointulehti())
        setContent { KappaleNakyma(kirjasto, toinen) {} }
        onNodeWithTag("editori.vihje").assertExists()
        onNodeWithTag("paneeli.sävelet").performClick()
        waitForIdle()
        // From here the clock is driven by hand, so the check runs exactly 500 ms after the note
        // is entered.
        mainClock.autoAdvance = false
        onNodeWithContentDescription("C").performClick()
        mainClock.advanceTimeBy(500)
        onNodeWithText("Kappale on nyt kuvionuotteina").assertExists()
    }

    @Test
    fun huomautuksetPoistetaanJaSivuSaaNäppäimet() = runComposeUiTest {
        // The song carries one import note, for bar 2, from Epävarmuus.Lähde.ai.
        val p = avaa(ukko.copy(epävarmuudet = listOf(Epävarmuus(2, "Rytmi arvattu", Epävarmuus.Lähde.ai))))
        onNodeWithContentDescription("Tuonnin huomautukset").performClick()
        onNodeWithText("Tahti 2: Rytmi arvattu").assertExists()
        onNodeWithText("Poista huomautukset").performClick()
        // Backspace after the list is closed must reach the page and delete a note.
        näppäin(Key.Backspace)
        val sävelet = ukko.tahdit.sumOf { t -> t.tapahtumat.count { it is Sävel } }
        // The test passes only when the saved song has no import notes and fewer notes than the
        // original.
        tallennettu(p) { k -> k.epävarmuudet.isEmpty() && k.tahdit.sumOf { t -> t.tapahtumat.count { it is Sävel } } < sävelet }
    }
}
