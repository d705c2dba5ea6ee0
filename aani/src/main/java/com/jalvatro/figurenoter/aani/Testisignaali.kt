/*
 * Produces deterministic test audio at a fixed 22050 Hz: chord progressions made of decaying
 * harmonic tones, a plain sine wave, and click tracks. All noise comes from the fixed-seed Lcg, so
 * repeated calls return identical arrays.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Testien deterministiset äänisignaalit.
 */
object Testisignaali {

    const val näytetaajuus = 22050.0

    /**
     * Synteettinen sointusarja: kukin sointu soi [iskujaSoinnulle] iskua, joka iskulla vaimeneva
     * ääni; soinnun sävelten lisäksi soi juuri oktaavia alempana bassona.
     *
     * @param senttejä koko signaalin viritys sentteinä
     * @param kohina lisättävän kohinan amplitudi
     */
    fun soinnut(
        soinnut: List<Sointupohja?>,
        iskujaSoinnulle: Int,
        tempo: Double,
        senttejä: Double = 0.0,
        kohina: Float = 0f,
    ): FloatArray {
        // The beat length is truncated to whole samples, so at tempo 120 a beat is 0.5 s × 22050 =
        // 11025 samples.
        val näytteitäIskussa = (60 / tempo * näytetaajuus).toInt()
        val centit = senttejä
        val kehys = FloatArray(näytteitäIskussa * iskujaSoinnulle * soinnut.size)
        soinnut.forEachIndexed { indeksi, sointu ->
            if (sointu == null) return@forEachIndexed
            // These are MIDI note numbers: chord tones start at 60 + root, and the bass note is 48
            // + root.
            val sävelet = sointu.askeleet.map { 60 + sointu.juuri + it } + (48 + sointu.juuri)
            // This uses equal temperament, where MIDI note 69 is 440 Hz and each semitone is 100
            // cents; for example, note 69 shifted by +100 cents gives about 466.16 Hz.
            val taajuudet = sävelet.map { 440.0 * 2.0.pow(((it - 69.0) * 100 + centit) / 1200.0) }
            for (isku in 0 until iskujaSoinnulle) {
                val alku = (indeksi * iskujaSoinnulle + isku) * näytteitäIskussa
                for (n in 0 until näytteitäIskussa) {
                    val t = n / näytetaajuus
                    var naarre = 0.0
                    // Five harmonics are summed, each with amplitude 1/h.
                    for (f in taajuudet) for (h in 1..5) naarre += sin(2 * PI * f * h * t) / h
                    // Because t restarts at each beat, the 0.05·e^(−3t) envelope re-attacks on
                    // every beat.
                    kehys[alku + n] = (0.05 * exp(-3.0 * t) * naarre).toFloat()
                }
            }
        }
        if (kohina > 0f) {
            // The fixed seed 1 makes the added noise identical on every call.
            val lcg = Lcg(siemen = 1uL)
            for (i in kehys.indices) kehys[i] += kohina * lcg.seuraava()
        }
        return kehys
    }

    /** Puhdas siniaalto amplitudilla 0,5. */
    fun siniaalto(taajuus: Double, sekuntia: Double): FloatArray =
        FloatArray((sekuntia * näytetaajuus).toInt()) { i ->
            (0.5 * sin(2 * PI * taajuus * i / näytetaajuus)).toFloat()
        }

    /**
     * Naksutussignaali: lyhyet vaimenevat kohinapurskeet iskujen alussa. Joka toisen iskun
     * voimakkuus kerrotaan [heikko]-kertoimella.
     */
    fun naksutus(tempo: Double, iskuja: Int, heikko: Float = 1f): FloatArray {
        val näytteitäIskussa = (60 / tempo * näytetaajuus).toInt()
        val kehys = FloatArray(näytteitäIskussa * iskuja)
        val lcg = Lcg(siemen = 7uL)
        for (isku in 0 until iskuja) {
            // Each burst lasts at most 400 samples, or the whole beat if the beat is shorter.
            val paloja = minOf(400, näytteitäIskussa)
            for (n in 0 until paloja) {
                // Beats 0, 2, 4 and so on play at 0.8, while odd beats are scaled by heikko.
                val taso = if (isku % 2 == 0) 0.8f else 0.8f * heikko
                // The burst decays as e^(−n/80), so it is down to about 0.37 by sample 80.
                kehys[isku * näytteitäIskussa + n] =
                    taso * lcg.seuraava() * exp(-n / 80.0).toFloat()
            }
        }
        return kehys
    }

    /** Lineaarinen kongruenssigeneraattori; [seuraava] palauttaa arvon väliltä [-1, 1). */
    class Lcg(siemen: ULong) {
        private var tila: ULong = siemen

        fun seuraava(): Float {
            // ULong arithmetic wraps around, so the multiply-add is effectively taken modulo 2^64.
            tila = tila * 6364136223846793005uL + 1442695040888963407uL
            // Keeping the top 53 bits and dividing by 2^53 gives a value in [0, 1), which ×2 − 1
            // maps to [−1, 1).
            return (tila.shr(11).toDouble() / (1L shl 53).toDouble()).toFloat() * 2f - 1f
        }
    }
}
