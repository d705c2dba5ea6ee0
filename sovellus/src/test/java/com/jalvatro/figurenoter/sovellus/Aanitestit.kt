/*
 * Sets up audio tests so they can capture sound instead of playing it. Call alusta first. It does
 * the process-wide setup once, installs a fresh Talteen as the audio output and installs a
 * do-nothing MIDI keyboard. Talteen keeps the renderer that the sound system passes to käynnistä.
 * A test then pulls samples with renderöi and measures one frequency in them with voimakkuus.
 * Testikello is a playback device whose clock the test sets by hand; it counts calls to toista and
 * pysäytä.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.soitin.Midikosketin
import com.jalvatro.figurenoter.soitin.Renderöijä
import com.jalvatro.figurenoter.soitin.esitys.Toistolaite
import com.jalvatro.figurenoter.soitin.esitys.Toistoäänet
import com.jalvatro.figurenoter.soitin.Äänilähtö
import com.jalvatro.figurenoter.soitin.Äänipalaute
import com.jalvatro.figurenoter.ydin.Aikajana
import java.nio.file.Files
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Äänitestien yhteinen alku: koti väliaikaiskansiossa kuten SovellusTest, ääni talteen. */
object Aanitestit {
    var lähtö = Talteen()
    val kosketin = object : Midikosketin() {
        override fun käynnistä() {}
        override fun pysäytä() {}
    }

    fun alusta() {
        // The system property makes this block run only once per JVM. user.home points at a
        // temporary folder before Sovelluksenkieli and Ominaisuudet start.
        if (System.getProperty("aanitestit") == null) {
            System.setProperty("aanitestit", "1")
            System.setProperty("user.home", Files.createTempDirectory("koti").toString())
            Locale.setDefault(Locale.forLanguageTag("fi"))
            Sovelluksenkieli.käynnistä()
            Ominaisuudet.alusta()
        }
        // Each call gets a new Talteen, so a renderer kept by an earlier test is not reused.
        lähtö = Talteen()
        Ääni.palaute = Äänipalaute(lähtö)
        Midi.kosketin = kosketin
    }
}

/** Äänilähtö, joka ottaa renderöijän talteen; testi renderöi äänen itse. */
class Talteen : Äänilähtö {
    private var renderöijä: Renderöijä? = null
    override val näytetaajuus = 48_000.0
    override val käynnissä get() = renderöijä != null
    override fun käynnistä(renderöijä: Renderöijä): Boolean { this.renderöijä = renderöijä; return true }
    override fun pysäytä() {}
    override fun nyt() = 0.0
    override val ulostulonViive = 0.0

    /** Renderöi [sekunteja] ja palauttaa näytteet (tyhjä, kun lähtöä ei ole käynnistetty). */
    fun renderöi(sekunteja: Double): FloatArray {
        val r = renderöijä ?: return FloatArray(0)
        // The sample count is rounded down to a multiple of 256. For example, 0.1 s gives 4800,
        // which becomes 18 × 256 = 4608.
        val x = FloatArray((sekunteja * näytetaajuus).toInt() / 256 * 256)
        val pala = FloatArray(256)
        // Each block is rendered into pala and then copied into x at offset i.
        for (i in x.indices step 256) { r.renderöi(pala, 256, 1, näytetaajuus, 0.0); pala.copyInto(x, i) }
        return x
    }
}

/** Taajuuden [f] amplitudi näytteissä. */
fun voimakkuus(x: FloatArray, f: Double, fs: Double = 48_000.0): Double {
    var re = 0.0; var im = 0.0
    // Correlates the samples with a cosine and a sine at f, which gives one DFT bin.
    for (n in x.indices) { val w = 2 * PI * f * n / fs; re += x[n] * cos(w); im += x[n] * sin(w) }
    // Twice the magnitude divided by n gives the amplitude of a sine at f: amplitude A gives about
    // A·n/2 before scaling. maxOf avoids dividing by zero when the input is empty.
    return 2 * hypot(re, im) / maxOf(1, x.size)
}

/** Toistolaite, jonka kelloa testi siirtää. */
class Testikello : Toistolaite {
    override var kello = 0.0
    override var toistokerta = 0
    override fun toista(aikajana: Aikajana, äänet: Toistoäänet): Double { toistokerta++; return kello }
    override fun pysäytä() { toistokerta++ }
}
