/*
 * Plays a two-note melody through Äänipalaute and pulls the audio out of the captured Renderöijä
 * in 256-frame mono blocks. It then checks that sound starts at once and that each note's
 * strongest frequency matches its pitch. toista must run before the loop, because only then does
 * the output hold a renderer.
 */
package com.jalvatro.figurenoter.soitin

import com.jalvatro.figurenoter.soitin.esitys.Toistoäänet
import com.jalvatro.figurenoter.ydin.Aikajana
import com.jalvatro.figurenoter.ydin.Kappale
import com.jalvatro.figurenoter.ydin.Oktaavi
import com.jalvatro.figurenoter.ydin.Sävel
import com.jalvatro.figurenoter.ydin.Sävelnimi
import com.jalvatro.figurenoter.ydin.Tahti
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.test.assertTrue

class ÄänipalauteTest {
    /** Äänilähtö, joka vain ottaa renderöijän talteen. */
    private class Talteen : Äänilähtö {
        var renderöijä: Renderöijä? = null
        override val näytetaajuus = 48_000.0
        override val käynnissä get() = renderöijä != null
        override fun käynnistä(renderöijä: Renderöijä): Boolean { this.renderöijä = renderöijä; return true }
        override fun pysäytä() {}
        override fun nyt() = 0.0
        override val ulostulonViive = 0.0
    }

    /** Voimakkain taajuus 200–1000 Hz:n väliltä näytteistä [alku] ..< [loppu]. */
    private fun huippu(x: FloatArray, alku: Int, loppu: Int, fs: Double) = (200..1000).maxBy { f ->
        var re = 0.0; var im = 0.0
        // Correlates the window with a cosine and a sine at f Hz, so the magnitude is one DFT bin,
        // scanned in 1 Hz steps.
        for (n in alku until loppu) { val w = 2 * PI * f * n / fs; re += x[n] * cos(w); im += x[n] * sin(w) }
        hypot(re, im)
    }

    @Test
    fun melodiaSoiSävelienKorkeudella() {
        val lähtö = Talteen()
        val palaute = Äänipalaute(lähtö)
        // a1 (A4) ja c2 neljäsosina tempossa 120: 0,5 s kumpikin.
        val kappale = Kappale(nimi = "", tahdit = listOf(Tahti(listOf(
            Sävel(Sävelnimi.a), Sävel(Sävelnimi.c, Oktaavi.kaksiviivainen)))))
        val alku = palaute.toista(Aikajana(kappale, tempo = 120.0), Toistoäänet.melodia)
        val fs = lähtö.näytetaajuus
        // Holds alku plus 1.2 s of samples, cut down to a multiple of 256 so every block fills
        // whole.
        val x = FloatArray(((alku + 1.2) * fs).toInt() / 256 * 256)
        val pala = FloatArray(256)
        for (i in x.indices step 256) {
            lähtö.renderöijä!!.renderöi(pala, 256, 1, fs, 0.0)
            pala.copyInto(x, i)
        }
        val s = (alku * fs).toInt()
        assertTrue(x.copyOfRange(s, s + 4800).maxOf { abs(it) } > 0.05f)
        // Samples 2400 to 14400 lie 0.05 to 0.3 s after the start, inside the first note and past
        // its onset.
        assertTrue(abs(huippu(x, s + 2400, s + 14400, fs) - 440) <= 2)
        // 0.55 to 0.8 s lies inside the second note, which starts at 0.5 s; c2 is about 523 Hz.
        assertTrue(abs(huippu(x, s + 26400, s + 38400, fs) - 523) <= 2)
    }
}
