/*
 * Drives the start screen through Compose UI tests against a library in a fresh temporary
 * directory, checking card order, copy, confirmed delete, opening a song, a new song built from
 * the settings defaults, and which file types open. The top-level helpers g1Odota and g1Näkyy are
 * also used by the other test classes in the package. g1Odota polls up to 20 s until a node with
 * the given text or tag exists; g1Näkyy checks once. Results are read back from the files on disk,
 * so each UI step is followed by a wait before files are counted or parsed.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.test.*
import com.jalvatro.figurenoter.tuonti.Tuonti
import com.jalvatro.figurenoter.ydin.Kappalelaji
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import com.jalvatro.figurenoter.ydin.Syötevirhe
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * Matches nodes by test tag when tag is true, otherwise by text; waitUntil fails the test if no
 * node has matched after 20 s.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.g1Odota(teksti: String, tag: Boolean = false) = waitUntil(timeoutMillis = 20_000) {
    (if (tag) onAllNodesWithTag(teksti) else onAllNodesWithText(teksti)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Does a single check with the same matching as g1Odota, so it can serve as a waitUntil condition
 * for a node to disappear, as well as in plain asserts.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.g1Näkyy(teksti: String, tag: Boolean = false) =
    (if (tag) onAllNodesWithTag(teksti) else onAllNodesWithText(teksti)).fetchSemanticsNodes().isNotEmpty()

/** Start screen: the library's cards, a new song, opening files. */
@OptIn(ExperimentalTestApi::class)
class AloitusTest {
    companion object {
        /**
         * Runs the shared application setup from SovellusTest once, before any test in the class.
         */
        @BeforeClass @JvmStatic fun alusta() = SovellusTest.alusta()
    }

    // JUnit creates one instance per test method, so each test gets its own directory and never
    // sees another test's songs.
    private val kansio = Files.createTempDirectory("g1kirjasto").toFile()
    private val kirjasto = Kappalekirjasto(kansio.path)
    // Only files ending in .figurenotes count; listFiles gives null when the path is not a
    // readable directory, and the !! turns that into a failure.
    private fun tiedostoja() = kansio.listFiles()!!.count { it.name.endsWith(".figurenotes") }

    @Test
    fun kortitUusinEnsinKopioPoistoJaAvaus() = runComposeUiTest {
        // Three copies of the same example song get distinct names and modification times set out
        // of order, so the expected order (Uusin 3 000 000 ms, Keski 2 000 000, Vanha 1 000 000)
        // differs from both insertion and alphabetical order.
        listOf("Vanha" to 1_000_000L, "Uusin" to 3_000_000L, "Keski" to 2_000_000L).forEach { (nimi, aika) ->
            File(kirjasto.lisää(Esimerkit.ukkoNooa.copy(nimi = nimi))).setLastModified(aika)
        }
        setContent { Sovellus(kirjasto) }
        g1Odota("Uusin")
        // Sorts the cards into reading order by screen position: top times 10 000 plus left makes
        // the row decide first and the column break ties. For example, a card at top 0, left 300
        // scores 300, and one at top 200, left 0 scores 2 000 000, so the first comes first.
        val järjestys = listOf("Vanha", "Uusin", "Keski").sortedBy {
            onNodeWithTag("aloitus.kappale.$it").getUnclippedBoundsInRoot().let { b -> b.top.value * 1e4f + b.left.value }
        }
        assertEquals(listOf("Uusin", "Keski", "Vanha"), järjestys)
        onNodeWithTag("aloitus.kappale.Keski.valikko").performClick()
        onNodeWithText("Kopioi").performClick()
        g1Odota("Keski (kopio)")
        // The copy is written as a new file, so three files become four.
        assertEquals(4, tiedostoja())
        onNodeWithTag("aloitus.kappale.Keski (kopio).valikko").performClick()
        onNodeWithText("Poista").performClick()
        // Nothing goes before the confirmation.
        g1Odota("aloitus.poista.vahvista", tag = true)
        // While the confirmation is still open, the file is still there.
        assertEquals(4, tiedostoja())
        onNodeWithTag("aloitus.poista.vahvista").performClick()
        // The card and its file may go a moment after the click, so the test waits for the card to
        // vanish before counting.
        waitUntil(timeoutMillis = 5_000) { !g1Näkyy("Keski (kopio)") }
        assertEquals(3, tiedostoja())
        onNodeWithTag("aloitus.kappale.Vanha").performClick()
        // The new-song button disappearing shows that the editor has replaced the start screen;
        // the song's name must still be shown there.
        waitUntil(timeoutMillis = 20_000) { !g1Näkyy("aloitus.uusiKappale", tag = true) }
        assertTrue(g1Näkyy("Vanha"))
    }

    @Test
    fun uusiKappaleAsetustenOletuksin() = runComposeUiTest {
        // The global default tempo is saved before the test changes it and restored in finally,
        // even if an assertion fails.
        val tempo = Asetukset.tempo
        try {
            setContent { Sovellus(kirjasto) }
            g1Odota("aloitus.asetukset", tag = true)
            onNodeWithTag("aloitus.asetukset").performClick()
            // One press raises the default by one step, which the created song must carry as tempo
            // + Kappaleenasetukset.tempoaskel.
            onNodeWithTag("asetukset.uudet.tempo.plus").performClick()
            onNodeWithTag("asetukset.sulje").performClick()
            onNodeWithTag("aloitus.uusiKappale").performClick()
            g1Odota("Kappaleen nimi")
            // The file with the latest modification time is the one the new-song button just
            // wrote.
            val uusi = kansio.listFiles()!!.maxBy { it.lastModified() }
            val kappale = Kuvionuottitiedosto.lue(uusi.readText()).kappale
            assertEquals(Kappalelaji.sointulehti, kappale.laji)
            assertEquals(tempo + Kappaleenasetukset.tempoaskel, kappale.tempo)
        } finally {
            Asetukset.tempo = tempo
        }
    }

    @Test
    fun omaTiedostoAukeaaTuontiOnLisenssinTakana() {
        // A song written in the app's own format opens whatever the letter case of its extension.
        val oma = Kuvionuottitiedosto(Esimerkit.ukkoNooa).kirjoita().toByteArray()
        assertEquals("Ukko Nooa", avaaKappaleeksi(ValittuTiedosto("Oma.FIGURENOTES", oma)).kappale.nimi)
        val xml = """<score-partwise><work><work-title>Tuotu</work-title></work>
            <part-list><score-part id="P1"/></part-list><part id="P1"><measure number="1">
            <note><pitch><step>C</step><octave>4</octave></pitch><duration>4</duration><type>whole</type></note>
            </measure></part></score-partwise>""".toByteArray()
        // The same valid MusicXML bytes are offered under each of these extensions, in both letter
        // cases, and every one must fail with the licence notice.
        for (nimi in listOf("a.musicxml", "b.mxl", "C.MID", "d.midi")) {
            val virhe = assertFailsWith<Syötevirhe> { avaaKappaleeksi(ValittuTiedosto(nimi, xml)) }
            // The notice follows the language, its guidance too.
            assertEquals("MusicXML and MIDI import requires a license.", Käännökset.englanniksi(virhe.viesti))
            assertTrue(Käännökset.englanniksi(virhe.ohje!!).startsWith("Without a license"))
        }
        // An unknown extension fails with its own message, compared as stored rather than through
        // Käännökset.
        assertEquals("Tiedostotyyppiä ei tueta.", assertFailsWith<Syötevirhe> { avaaKappaleeksi(ValittuTiedosto("k.png", xml)) }.viesti)
        // Past the gate: the import the licence would open.
        assertEquals("Tuotu", Tuonti.lue(xml, "a.musicxml").nimi)
    }
}
