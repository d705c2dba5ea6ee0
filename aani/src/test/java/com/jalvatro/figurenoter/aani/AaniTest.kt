/*
 * Runs a synthetic C–F–G chord signal through chord analysis, WAV recording and input checks. The
 * shared signal is built once per test instance and reused. In the first test it flows from
 * analysis to a chord progression and then into a piece. In the second it goes through a fake
 * microphone into a recorder and is read back from the WAV file.
 */
package com.jalvatro.figurenoter.aani

import com.jalvatro.figurenoter.ydin.Tahtilaji
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.Test

class AaniTest {
    private val soinnut = listOf(0, 5, 7).map { Sointupohja(it, Sointupohja.Laatu.duuri) }
    // Tahti kutakin sointua C, F, G tempossa 120: 6 sekuntia.
    private val signaali = Testisignaali.soinnut(soinnut, iskujaSoinnulle = 4, tempo = 120.0)

    @Test
    fun äänitteenSoinnutTulevatKappaleenTahteihin() {
        val analyysi = Sointutunnistin.analysoi(Näytteet(signaali))
        val tahtilaji = Tahtilaji.neljäNeljäsosaa
        val kulku = Aanituonti.sointukulku(analyysi, tahtilaji, 0)
        val kappale = Aanituonti.kappale(
            kulku.teksti, tahtilaji, "Testi", Aanituonti.sävellaji(analyysi.sävellaji), kulku.epävarmat,
        )
        val tahdeissa = kappale.tahdit.map { t -> t.soinnut.joinToString(" ") { it.sointu.nimi } }
        // Keeps the first bar and every bar that differs from the one before, so ["C","C","F","G"]
        // becomes ["C","F","G"].
        assertEquals(listOf("C", "F", "G"), tahdeissa.filterIndexed { i, s -> i == 0 || s != tahdeissa[i - 1] })
    }

    @Test
    fun mikrofonitallenneLuetaanWavistaSamoinaNäytteinä() {
        val mikrofoni = object : Mikrofonivirta {
            var kohta = 0
            override val näytetaajuus = 22050.0
            override val viive = 0.0
            override fun aloita() {}
            override fun close() {}
            override fun lue(kohde: FloatArray): Int {
                // Returning -1 once every sample has been handed out signals end of stream.
                if (kohta == signaali.size) return -1
                val n = minOf(kohde.size, signaali.size - kohta)
                signaali.copyInto(kohde, 0, kohta, kohta + n)
                kohta += n
                return n
            }
        }
        val tallennin = Virtatallennin(createTempDirectory().toFile(), { true }, { mikrofoni }, { error("ei kaiutinta") })
        runBlocking { tallennin.aloita() }
        val raja = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds; if recording never finishes, tallenne!! fails the test.
        while (tallennin.tila != Tallennin.Tila.tallennettu && System.currentTimeMillis() < raja) Thread.sleep(10)
        val tallenne = tallennin.tallenne!!
        val tavut = File(tallenne.polku).readBytes()
        // A standard WAV header stores the sample rate as a little-endian int at byte offset 24.
        assertEquals(22050, ByteBuffer.wrap(tavut, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int)
        val luettu = Uudelleennäytteistäjä.pcm16(tavut, Wav.otsakkeenPituus)
        assertEquals(signaali.size, luettu.size)
        // The tolerance of 1e-4 is above the 16-bit step of 1/32768, about 3.1e-5.
        for (i in signaali.indices) assertEquals(signaali[i], luettu[i], 1e-4f)
        assertEquals(signaali.size / 22050.0, tallenne.kesto, 1e-9)
    }

    @Test
    fun hiljainenJaLiianLyhytÄäniHylätään() {
        assertFailsWith<Aanivirhe.hiljainen> { Sointutunnistin.analysoi(Näytteet(FloatArray(22050 * 5))) }
        // The first 44100 samples are kept, which is too short for analysis but not silent.
        assertFailsWith<Aanivirhe.liianLyhyt> { Sointutunnistin.analysoi(Näytteet(signaali.copyOf(22050 * 2))) }
    }
}
