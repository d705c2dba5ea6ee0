/*
 * Drives the app's import, recording and export paths end to end, mostly through Compose UI tests
 * that click tagged nodes and then check what reached the callbacks. Platform pieces are swapped
 * for fakes: a microphone stream that plays a generated chord signal, a speaker that logs peaks,
 * and an OMR connection that answers from memory. Licence gates are checked by reading
 * Lisenssit.pyydetty after a click. That flag and screenshot mode are global, so they are reset
 * after every test.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.jalvatro.figurenoter.aani.Aanivirhe
import com.jalvatro.figurenoter.aani.Kaiutinvirta
import com.jalvatro.figurenoter.aani.Mikrofonivirta
import com.jalvatro.figurenoter.aani.Sointupohja
import com.jalvatro.figurenoter.aani.Sointutunnistin
import com.jalvatro.figurenoter.aani.Tallenne
import com.jalvatro.figurenoter.aani.Testisignaali
import com.jalvatro.figurenoter.aani.Virtatallennin
import com.jalvatro.figurenoter.aani.Wav
import com.jalvatro.figurenoter.aani.Äänitiedostonavaaja
import com.jalvatro.figurenoter.sovellus.piirto.Nuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.Tulostetekstit
import com.jalvatro.figurenoter.sovellus.piirto.rememberNuottitekstit
import com.jalvatro.figurenoter.sovellus.piirto.rememberTulostetekstit
import com.jalvatro.figurenoter.tuonti.Nuottikuva
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Kuvionuottitiedosto
import com.jalvatro.figurenoter.ydin.Näkymä
import com.jalvatro.figurenoter.ydin.Syötevirhe
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.midi
import com.jalvatro.figurenoter.ydin.Tahtilaji
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Properties
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test

/** Chords from audio, recording, import, notes and chord sheets from images, PDF. */
@OptIn(ExperimentalTestApi::class)
class TuontitoiminnotTest {
    companion object {
        private val koti = Files.createTempDirectory("koti").toFile()

        /**
         * Runs the shared app setup from SovellusTest once, before the first test in this class.
         */
        @BeforeClass @JvmStatic
        fun alusta() {
            SovellusTest.alusta()
        }

        /**
         * Roots are pitch classes counted in semitones from C (C=0, F=5, G=7, A=9), as the root
         * check on the decoded WAV confirms.
         */
        private val c = Sointupohja(0, Sointupohja.Laatu.duuri)
        private val am = Sointupohja(9, Sointupohja.Laatu.molli)
        private val f = Sointupohja(5, Sointupohja.Laatu.duuri)
        private val g7 = Sointupohja(7, Sointupohja.Laatu.seiska)
    }

    /**
     * Resets both globals so a licence request or screenshot mode set by one test cannot leak into
     * the next.
     */
    @After
    fun siivoa() {
        Lisenssit.pyydetty = null
        Kuvakaappaus.päällä = false
    }

    /**
     * Gives one string per bar, with that bar's chord names joined by spaces, so a bar holding C
     * then G reads "C G".
     */
    private fun Kappale.soinnut() = tahdit.map { t -> t.soinnut.joinToString(" ") { it.sointu.nimi } }

    /**
     * Counts only enabled nodes, so a button that is already shown but still disabled keeps the
     * wait going; the wait fails once the time runs out.
     */
    private fun ComposeUiTest.odotaTagia(tagi: String, ms: Long = 20_000) =
        waitUntil(timeoutMillis = ms) { onAllNodes(hasTestTag(tagi) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun äänenSoinnutEsikatsellaanJaTuodaan() = runComposeUiTest {
        // The test sound (shown in screenshot mode) goes the same way as a chosen file: analysis, preview, import.
        Kuvakaappaus.päällä = true
        var tuotu: Kappale? = null
        // The import callback stores the song; the wait below covers import finishing after the
        // click.
        setContent { AaniNakyma({ tuotu = it }, {}) }
        onNodeWithTag("aani.testiaani").performClick()
        odotaTagia("aani.tuo", 60_000)
        onNodeWithTag("aani.tuo").performClick()
        waitUntil(timeoutMillis = 5_000) { tuotu != null }
        // Eight bars with one chord each: the four-chord progression twice.
        assertEquals(listOf("C", "Am", "F", "G7", "C", "Am", "F", "G7"), tuotu!!.soinnut())
    }

    @Test
    fun työpöydänLukijaPurkaaWavinJaHylkääMuun() {
        // A 44.1 kHz stereo WAV: the reader mixes it to mono and resamples it to 22 050 Hz.
        val ääni = Testisignaali.soinnut(listOf(c, f, g7), 4, 120.0)
        val pcm = Wav.pcm16(ääni)
        val stereo = ByteArray(pcm.size * 4)
        // Each 2-byte mono sample is written four times, 8 bytes in all: twice in time to double
        // 22 050 Hz to 44 100 Hz, times two channels.
        for (i in 0 until pcm.size / 2) for (k in 0 until 4) {
            stereo[i * 8 + k * 2] = pcm[i * 2]; stereo[i * 8 + k * 2 + 1] = pcm[i * 2 + 1]
        }
        val wav = File.createTempFile("soinnut", ".wav")
        // The header counts 16-bit values. Standard WAV offsets are then patched: 22 is the
        // channel count, 28–31 the byte rate, and 32 the block align.
        wav.writeBytes(Wav.otsake(stereo.size / 2, 44_100).also {
            it[22] = 2; it[28] = 0x10; it[29] = 0xB1.toByte(); it[30] = 2; it[32] = 4 // 2 channels, 176 400 B/s
        } + stereo)
        val tiedosto = DesktopÄänitiedosto(wav.path)
        // The duration must match the mono original at 22 050 Hz within 0.01 s, so resampling kept
        // the length.
        assertEquals(ääni.size / 22_050.0, tiedosto.kesto!!, 0.01)
        var näytteitä = 0
        tiedosto.lue { näytteitä += it.size }
        // The sample total over all chunks stays within 100 of the original count, which shows the
        // output is mono at 22 050 Hz.
        assertTrue(kotlin.math.abs(näytteitä - ääni.size) < 100)
        // Beats with no chord are dropped and repeats removed, so the detected roots must come out
        // in playing order.
        assertEquals(listOf(0, 5, 7), Sointutunnistin.analysoi(tiedosto).iskusoinnut().mapNotNull { it.sointu?.juuri }.distinct())
        // Containers are told by their first bytes; a file none can read is eiLuettavissa.
        assertEquals(
            listOf(DesktopÄänitiedosto.Säiliö.mp4, DesktopÄänitiedosto.Säiliö.flac, DesktopÄänitiedosto.Säiliö.mp3,
                DesktopÄänitiedosto.Säiliö.mp3, DesktopÄänitiedosto.Säiliö.muu),
            listOf("\u0000\u0000\u0000\u0020ftypM4A ", "fLaC", "ID3", "\u00FF\u00FB", "RIFF").map {
                DesktopÄänitiedosto.tunnista(it.toByteArray(Charsets.ISO_8859_1))
            },
        )
        // A known signature followed by junk fails just like an unknown one, and it fails already
        // in the constructor.
        for (alku in listOf("fLaC", "ID3", "ei ääntä")) {
            val rikki = File.createTempFile("rikki", ".x").apply { writeText(alku + "x".repeat(100)) }
            assertFailsWith<Aanivirhe.eiLuettavissa> { DesktopÄänitiedosto(rikki.path) }
        }
    }

    @Test
    fun mikrofonitallennusMetronominKanssaKuunnellaanJaTunnistetaan() = runComposeUiTest {
        val ääni = Testisignaali.soinnut(listOf(c, f), 4, 120.0)
        val naksutettu = mutableListOf<Float>()
        val kuunneltu = mutableListOf<String>()
        // A fake platform: files open with the desktop reader, and the recorder gets in-memory
        // microphone and speaker streams.
        val alusta = object : Äänialusta {
            override val avaaja = Äänitiedostonavaaja { DesktopÄänitiedosto(it) }
            override fun uusiTallennin() = Virtatallennin(Files.createTempDirectory("t").toFile(), { true }, {
                object : Mikrofonivirta {
                    var kohta = 0
                    override val näytetaajuus = 22_050.0
                    override val viive = 0.0
                    override fun aloita() {}
                    override fun close() {}
                    /**
                     * Hands out the test signal chunk by chunk and returns -1 once it is used up,
                     * which ends the take without a stop click. The short sleep spreads the take
                     * over real time.
                     */
                    override fun lue(kohde: FloatArray): Int {
                        if (kohta == ääni.size) return -1
                        val n = minOf(kohde.size, ääni.size - kohta)
                        ääni.copyInto(kohde, 0, kohta, kohta + n).also { kohta += n }
                        Thread.sleep(2)
                        return n
                    }
                }
            }, {
                object : Kaiutinvirta {
                    override val näytetaajuus = 22_050.0
                    override val viive = 0.0
                    override fun aloita() {}
                    override fun close() {}
                    /**
                     * Keeps each written buffer's peak under the list's lock; the check after
                     * recording reads it under the same lock.
                     */
                    override fun kirjoita(näytteet: FloatArray) { synchronized(naksutettu) { naksutettu += näytteet.max() }; Thread.sleep(5) }
                }
            })
            // Records the path instead of playing it and returns a stop action that does nothing.
            override fun kuuntele(polku: String, loppui: () -> Unit): () -> Unit { kuunneltu += polku; return {} }
            override fun poista(polku: String) { File(polku).delete() }
            override fun ohje(virhe: Aanivirhe) = null
        }
        var valmis: Pair<Tallenne, Tahtilaji?>? = null
        setContent { AaniTallennus(alusta) { t, l -> valmis = t to l } }
        // The metronome is switched on before the take starts, so its clicks and beat times become
        // part of the take.
        onNodeWithTag("aani.metronomi").performClick()
        onNodeWithTag("aani.tallennus.aloita").performClick()
        // The microphone stream ends by itself; then the take can be heard and recognised.
        odotaTagia("aani.kuuntele")
        onNodeWithTag("aani.kuuntele").performClick()
        onNodeWithTag("aani.tunnista").performClick()
        // assertNotNull returns the value, which is destructured into the take and its time
        // signature.
        val (tallenne, tahtilaji) = assertNotNull(valmis)
        assertEquals(listOf(tallenne.polku), kuunneltu)
        assertEquals(Tahtilaji.neljäNeljäsosaa, tahtilaji)
        // Metronome at 96: count-in of one bar, beats 0.625 s apart, and clicks went to the speaker.
        assertEquals(2.5, tallenne.iskut!!.first(), 1e-9)
        assertEquals(0.625, tallenne.iskut!![1] - tallenne.iskut!![0], 1e-9)
        // A peak above 0.1 shows the speaker got audible clicks, not silence.
        assertTrue(synchronized(naksutettu) { naksutettu.any { it > 0.1f } })
        assertEquals(ääni.size / 22_050.0, DesktopÄänitiedosto(tallenne.polku).kesto!!, 0.05)
    }

    @Test
    fun tuontiAvoimeenKappaleeseen() {
        // Native files open without a licence; MusicXML and MIDI stop at the licence flag tiedostotuonti.
        val oma = ValittuTiedosto("a.figurenotes", Kuvionuottitiedosto(Esimerkit.ukkoNooa).kirjoita().toByteArray())
        // Writing a song and importing the bytes back must keep its name.
        assertEquals(Esimerkit.ukkoNooa.nimi, tuoKappaleeksi(oma).nimi)
        // The extension's case does not matter, and an unknown extension fails the same way.
        for (nimi in listOf("b.MusicXML", "c.mid", "d.txt")) {
            val virhe = assertFailsWith<Syötevirhe> { tuoKappaleeksi(ValittuTiedosto(nimi, "<x/>".toByteArray())) }
            // Both texts of the notice must have an English version.
            for (teksti in listOfNotNull(virhe.viesti, virhe.ohje)) assertNotEquals(teksti, Käännökset.englanniksi(teksti))
        }
    }

    @Test
    fun nuottikuvaTunnistetaanPalvelulla() = runComposeUiTest {
        // Service settings: the environment wins, a blank variable falls back to omr.properties.
        val tiedosto = Properties().apply { setProperty("omr.palvelu", "https://p"); setProperty("omr.avain", "k") }
        // The blank OMR_PALVELU falls back to the file's address, while OMR_AVAIN "e" wins over
        // the file's "k".
        assertEquals("https://p" to "e", OmrAsetukset.ratkaise(mapOf("OMR_PALVELU" to " ", "OMR_AVAIN" to "e"), tiedosto))
        // With no key set, the view must show its not-configured state.
        Omr.avain = null
        setContent { NuottikuvaNakyma({ _, _ -> }, {}) }
        onNodeWithTag("nuottikuva.eiMääritetty").assertExists()
        // Recognition of a PDF page: text recognition is missing here, which must not stop it.
        val pyynnöt = mutableListOf<String>()
        val palvelu = Nuottikuva("http://omr", "avain", object : Nuottikuva.Yhteys {
            // POST starts a job with id t1, and any other request gets the finished MusicXML. Each
            // call is logged as "method address" so the order can be checked.
            override fun lähetä(pyyntö: Nuottikuva.Pyyntö): Nuottikuva.Vastaus {
                pyynnöt += pyyntö.metodi + " " + pyyntö.osoite
                val runko = if (pyyntö.metodi == "POST") """{"id":"t1"}""" else """{"tila":"valmis","musicxml":"$musicxml"}"""
                return Nuottikuva.Vastaus(200, runko.toByteArray())
            }
        })
        // tunnistaKoko is a suspend function, so it runs inside a blocking coroutine scope;
        // progress updates are ignored.
        val (tunnistus, säkeistöt) = runBlocking { coroutineScope { tunnistaKoko(Kuvatiedosto("a.pdf", "application/pdf", pdf()), palvelu) {} } }
        // Exactly one submit and one poll, with the poll address built from the returned id.
        assertEquals(listOf("POST http://omr/omr", "GET http://omr/omr/t1"), pyynnöt)
        // C4 and E4 are MIDI 60 and 64, both in the single bar.
        assertEquals(listOf(60, 64), tunnistus.kappale.tahdit.single().tapahtumat.map { (it as Sävel).midi })
        assertTrue(säkeistöt.isEmpty())
    }

    /**
     * One 2/4 bar of two quarter notes (divisions 1, so duration 1 is a quarter). The single
     * quotes let it sit inside the JSON reply without escaping.
     */
    private val musicxml = "<score-partwise><part-list><score-part id='P1'/></part-list><part id='P1'><measure number='1'>" +
        "<attributes><divisions>1</divisions><time><beats>2</beats><beat-type>4</beat-type></time></attributes>" +
        listOf("C", "E").joinToString("") { "<note><pitch><step>$it</step><octave>4</octave></pitch><duration>1</duration></note>" } +
        "</measure></part></score-partwise>"

    /**
     * A blank one-page PDF saved to bytes, enough for the page-recognition path.
     */
    private fun pdf(): ByteArray = org.apache.pdfbox.pdmodel.PDDocument().use { d ->
        d.addPage(org.apache.pdfbox.pdmodel.PDPage())
        ByteArrayOutputStream().also { d.save(it) }.toByteArray()
    }

    @Test
    fun sointulappuKuvastaEiOleTällaAlustalla() = runComposeUiTest {
        // An 8×8 all-black PNG; its content does not matter, since recognition fails before
        // reading it.
        val kuva = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val virhe = assertFailsWith<Syötevirhe> { runBlocking { tunnistaSointulappu(Kuvatiedosto("a.png", "image/png", kuva.toByteArray())) } }
        assertEquals("Text recognition is not available on this platform yet.", Käännökset.englanniksi(virhe.viesti))
        // In the paste dialog the image button stops at the licence flag sointulappu_kuvasta.
        setContent { SointulappuNakyma({}, {}) }
        onNodeWithTag("sointulappu.kuvasta").performClick()
        assertEquals(Lukittava.sointulappuKuvasta, Lisenssit.pyydetty)
    }

    @Test
    fun sointulappuLiitetäänTekstinä() = runComposeUiTest {
        var tuotu: Kappale? = null
        var suljettu = false
        setContent { SointulappuNakyma({ tuotu = it }, { suljettu = true }) }
        // The import button stays disabled until text is entered.
        onNodeWithTag("sointulappu.tuo").assertIsNotEnabled()
        // The title directive names the song, and each bracketed chord lands in its own bar.
        onNodeWithTag("sointulappu.teksti").performTextInput("{title: Lappu}\n[C]Tuiki tuiki [Am]tähtö[F]nen")
        onNodeWithTag("sointulappu.tuo").performClick()
        assertTrue(suljettu)
        assertEquals("Lappu", tuotu!!.nimi)
        assertEquals(listOf("C", "Am", "F"), tuotu!!.soinnut())
    }

    @Test
    fun pdfJakoJaTulostus() = runComposeUiTest {
        lateinit var tekstit: Nuottitekstit
        lateinit var sanasto: Tulostetekstit
        // The texts are captured from composition so the PDF built outside setContent uses the
        // same strings.
        setContent {
            tekstit = rememberNuottitekstit()
            sanasto = rememberTulostetekstit()
            Jakovalikko(Esimerkit.ukkoNooa, tekstit)
        }
        onNodeWithTag("jaa").performClick()
        onNodeWithTag("jaa.pdf").performClick()
        // Choosing PDF only requests the print licence.
        assertEquals(Lukittava.tulostus, Lisenssit.pyydetty)
        // Past the gate: the PDF that sharing saves and printing prints.
        val pdf = tulostePdf(Tulostepyyntö(Esimerkit.ukkoNooa, Näkymä.melodia, false, sanasto), tekstit)
        Loader.loadPDF(pdf).use { d ->
            assertEquals(1, d.numberOfPages)
            assertEquals("Ukko Nooa", d.documentInformation.title)
            // C is red in figure notes: the page must carry the coloured notes, not only text.
            val kuva = PDFRenderer(d).renderImage(0, 0.5f)
            val värit = (0 until kuva.width step 2).flatMap { x -> (0 until kuva.height step 2).map { y -> kuva.getRGB(x, y) } }
            assertTrue(värit.any { (it shr 16 and 0xFF) > 200 && (it shr 8 and 0xFF) < 60 && (it and 0xFF) < 60 })
        }
    }
}
