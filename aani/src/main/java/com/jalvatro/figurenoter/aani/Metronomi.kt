/*
 * Renders metronome clicks into a caller's buffer. The sample counter carries over between calls,
 * so consecutive buffers form one continuous click track. Each beat starts a short decaying sine,
 * higher and louder on the first beat of a bar.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Yksinkertainen metronomi: naksutus jokaisella iskulla, tahdin ensimmäinen
 * isku korkeampana ja voimakkaampana. Aaltomuoto renderöidään suoraan
 * annettuun puskuriin.
 */
class Metronomi(val asetukset: Asetukset, val näytetaajuus: Double) {

  data class Asetukset(
    val tempo: Double,
    val iskujaTahdissa: Int,
    // Esilaskennan tahdit ennen ensimmäistä iskua.
    val esisyöttöTahteja: Int = 1,
  ) {
    /**
     * One bar of 4 beats at 120 bpm puts the first beat at 1·4·60/120 = 2.0 s.
     */
    val ensimmäinenIsku get() = esisyöttöTahteja * iskujaTahdissa * 60.0 / tempo
  }

  private var näyte = 0

  fun renderöi(kohde: FloatArray, alku: Int = 0, määrä: Int = kohde.size - alku) {
    val jakso = 60 / asetukset.tempo * näytetaajuus
    val pituus = (naksutuksenPituus * näytetaajuus).toInt()
    for (i in 0 until määrä) {
      val n = näyte + i
      // At 120 bpm and 44100 Hz a beat lasts 22050 samples, so sample 30000 is in beat 1, 7950
      // samples in, past the 1323-sample click and therefore silent.
      val isku = (n / jakso).alas().toInt()
      val iskunAlku = (isku * jakso).pyöristetty().toInt()
      val sisällä = n - iskunAlku

      kohde[alku + i] = if (sisällä in 0 until pituus) {
        val alkuisku = isku % asetukset.iskujaTahdissa == 0
        val äänenkorkeus = if (alkuisku) 1600.0 else 1000.0
        val voimakkuus = if (alkuisku) 1f else 0.6f
        val t = sisällä / näytetaajuus
        voimakkuus * 0.5f * (sin(2 * PI * äänenkorkeus * t) * exp(-120.0 * t)).toFloat()
      } else 0f
    }
    näyte += määrä
  }

  companion object {
    const val naksutuksenPituus = 0.03

    fun naksutukset(asetukset: Asetukset, näytetaajuus: Double, näytteitä: Int) =
      generateSequence(0) { it + 1 }
        .map { (it * (60 / asetukset.tempo * näytetaajuus)).pyöristetty().toInt() }
        .takeWhile { it < näytteitä }
        .toList()
  }
}
