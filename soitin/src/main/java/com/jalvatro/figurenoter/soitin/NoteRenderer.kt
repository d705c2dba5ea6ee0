package com.jalvatro.figurenoter.soitin

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Additiivinen syntetisaattori.
 *
 * Pitää kirjaa **soivista äänistä** ja siirtää **ajoitetut** äänet (`ScheduledNote`) soimaan
 * sitä mukaa, kun niiden alkuaika osuu renderöitävään puskuriin.
 */
class NoteRenderer {
    private val lukko = Any()
    private var kelloArvo = 0.0

    /** Viimeksi renderöidyn puskurin alkuhetki soittokellon ajassa. */
    private var puskurinAlku = 0.0
    /**
     * NaN means no host time is known yet, so kello(nyt) falls back to kelloArvo.
     */
    private var isäntäaika = Double.NaN

    /** Puskurin kesto; `kello(nyt)` rajaa isäntäajan eron kahteen puskurin kestoon. */
    private var puskurinKesto = 0.0

    /** Ajoitetut äänet alkuajan mukaan järjestettyinä. */
    private val odottavat = ArrayDeque<ScheduledNote>(256)
    private val soivat = ArrayList<ScheduledNote>(48)
    val kello: Double get() = synchronized(lukko) { kelloArvo }

    /**
     * Arvioi soittokellon ajan isäntäajan [nyt] perusteella. Ilman sitä (tai ennen ensimmäistä
     * renderöintiä) palauttaa viimeksi renderöidyn puskurin lopun.
     */
    fun kello(nyt: Double?): Double = synchronized(lukko) {
        if (nyt == null || isäntäaika.isNaN()) {
            kelloArvo
        } else {
            val enimmäisEro = 2.0 * puskurinKesto
            // Keeps the estimate near the rendered buffer; for 512 frames at 48000 Hz the offset
            // is limited to about ±0.0213 s.
            puskurinAlku + (nyt - isäntäaika).coerceIn(-enimmäisEro, enimmäisEro)
        }
    }

    /**
     * Lisää äänen soimaan **juuri nyt** (interaktiivista käyttöä varten).
     */
    fun lisää(
        taajuus: Double,
        voimakkuus: Double,
        kesto: Double? = null,
        väri: Sointiväri = Sointiväri.piano,
        palaute: Int? = null,
    ) = synchronized(lukko) {
        // The start is the end of the last rendered buffer, so the note sounds from the next
        // buffer's first frame.
        soivat += ScheduledNote(taajuus, voimakkuus, kelloArvo, kesto, väri, palaute)
    }

    /** Päästää [palaute]-tunnisteiset soivat äänet. null = kaikki palautteelliset äänet. */
    fun vapauta(palaute: Int? = null) = synchronized(lukko) {
        for (i in soivat.indices) {
            val ä = soivat[i]
            // Notes without a palaute tag are never released here.
            if (ä.palaute != null && (palaute == null || ä.palaute == palaute)) {
                soivat[i] = päästä(ä)
            }
        }
    }

    private fun päästä(ä: ScheduledNote): ScheduledNote {
        // Elapsed time since the note began, clamped to zero.
        val nyt = max(0.0, kelloArvo - ä.alku)
        val p = ä.kesto
        // Release never lengthens a note; a note without a duration gets the elapsed time, so its
        // 0.07 s tail starts now.
        return ä.copy(kesto = min(p ?: nyt, nyt))
    }

    /** Soivien äänten määrä. */
    val soivia: Int get() = synchronized(lukko) { soivat.size }

    /** Ajoita äänet. */
    fun ajasta(äänet: List<ScheduledNote>) = synchronized(lukko) {
        odottavat.addAll(äänet)
        järjestä()
    }

    private fun järjestä() {
        // The whole queue is resorted after every append; sortBy is stable, so notes with equal
        // start times keep their given order.
        if (odottavat.size > 1) odottavat.sortBy { it.alku }
    }

    /** Tyhjentää ajoitukset ja päästää kaikki soivat äänet. */
    fun hiljennä() = synchronized(lukko) {
        odottavat.clear()
        // Unlike vapauta, this also releases notes without a palaute tag.
        for (i in soivat.indices) soivat[i] = päästä(soivat[i])
    }

    /**
     * Täyttää [puskuri]n tarkalleen [kehyksiä] näytekehyksellä ([kanavia] kanavaa per kehys,
     * kaikissa kanavissa sama näyte). [isäntäaika] on puskurin alun isäntäaika `kello(nyt)`-arviota varten.
     */
    fun renderöi(
        puskuri: FloatArray,
        kehyksiä: Int,
        näytetaajuus: Double,
        isäntäaika: Double = Double.NaN,
        kanavia: Int = 1,
    ) {
        val dt = 1.0 / näytetaajuus
        val nyquist = näytetaajuus / 2.0
        synchronized(lukko) {
            // Recorded before kelloArvo advances, so kello(nyt) measures from this buffer's start.
            puskurinAlku = kelloArvo
            this.isäntäaika = isäntäaika
            puskurinKesto = kehyksiä * dt
            val puskurinLoppu = kelloArvo + kehyksiä * dt

            // 1) Aktivoidaan äänet, joiden alkuaika osuu tähän puskuriin.
            while (odottavat.isNotEmpty() && odottavat.first().alku < puskurinLoppu) {
                // A start before the buffer start still activates, and the note then enters
                // partway through its envelope. Index 0 is the earliest added note.
                if (soivat.size >= enimmäismäärä) soivat.removeAt(0)  // katto: poistetaan vanhin
                soivat.add(odottavat.removeFirst())
            }
            // 2) Varmistetaan enimmäismäärä.
            while (soivat.size > enimmäismäärä) soivat.removeAt(0)

            // 3) Lasketaan jokaisen kehyksen näyte soivien äänten summana.
            for (n in 0 until kehyksiä) {
                val hetki = kelloArvo + n * dt
                var summa = 0.0
                for (i in soivat.indices) {
                    val ä = soivat[i]
                    // Negative for notes starting later in this buffer; their envelope is zero
                    // until then.
                    val t = hetki - ä.alku
                    val väri = ä.väri
                    // Äänet, joiden verhokäyrä on nolla, ohitetaan.
                    val v = Envelope.verhokäyrä(t, ä.taajuus, ä.kesto, väri) * ä.voimakkuus
                    if (v == 0.0) continue
                    var s = 0.0
                    // Liuku: vaiheeseen lisätään tasoittuva poikkeama t + liuku·liukuaika·(1 − e^(−t/liukuaika)).
                    val vaihe = if (väri.liuku > 0.0) {
                        // The frequency starts at taajuus·(1 + liuku) and settles to taajuus;
                        // liuku 0.02 starts 2 % sharp.
                        t + väri.liuku * väri.liukuaika * (1.0 - exp(-t / väri.liukuaika))
                    } else {
                        t
                    }
                    for (h in väri.painot.indices) {
                        val f = ä.taajuus * väri.suhteet[h]
                        // Partials at or above Nyquist would alias; the loop stops at the first
                        // one.
                        if (f >= nyquist) break
                        s += väri.painot[h] * sin(2 * PI * f * vaihe)
                    }
                    // Noise depends only on the absolute sample index.
                    if (väri.kohina > 0.0) s += väri.kohina * kohina(hetki * näytetaajuus)
                    summa += v * s
                }
                // Pehmeä leikkaus tanh:lla.
                val arvo = tanh(summa * 0.5).toFloat()
                // Interleaved frames; puskuri must hold kehyksiä·kanavia values.
                for (c in 0 until kanavia) puskuri[n * kanavia + c] = arvo
            }
            kelloArvo = puskurinLoppu

            // 4) Poistetaan päättyneet äänet.
            for (i in soivat.size - 1 downTo 0) {
                val ä = soivat[i]
                if (Envelope.päättynyt(kelloArvo - ä.alku, ä.taajuus, ä.kesto, ä.väri)) {
                    soivat.removeAt(i)
                }
            }
        }
    }

    companion object {
        /** Soivien äänten enimmäismäärä. */
        const val enimmäismäärä = 48

        /** Deterministinen kohina väliltä [-1, 1) näytteen indeksin hajautuksesta. */
        fun kohina(näyte: Double): Double {
            // u keeps the top 53 bits, so u / 2^52 lies in [0, 2) and the result in [−1, 1).
            val h = (näyte.roundToLong() * 0x9E3779B97F4A7C15uL.toLong()).let { it xor (it ushr 31) } * 0xBF58476D1CE4E5B9uL.toLong()
            val u = (h xor (h ushr 29)).let { it ushr 11 }
            return u.toDouble() / (1L shl 52).toDouble() - 1.0
        }
    }
}

typealias Äänet = NoteRenderer
