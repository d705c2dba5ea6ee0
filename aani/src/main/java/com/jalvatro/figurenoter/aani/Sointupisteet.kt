package com.jalvatro.figurenoter.aani

import kotlin.math.sqrt

/**
 * Kroman pisteytys jokaiselle [Sointupohja.kaikki]-soinnulle: kosini kroman
 * ja soinnun sävelten välillä.
 */
object Sointupisteet {
  /** Sakko neljän äänen soinnuille. */
  const val seiskasakko = 0.05f

  /** Pistemäärät [Sointupohja.kaikki]-indeksijärjestyksessä, ~0..1. */
  fun pisteet(kroma: List<Float>): List<Float> {
    require(kroma.size == 12)
    val normi = sqrt(kroma.fold(0f) { acc, x -> acc + x * x })
    // This also catches NaN. An all-zero chroma scores every chord 0.
    if (!(normi > 0f)) return List(Sointupohja.kaikki.size) { 0f }
    return Sointupohja.kaikki.map { pohja ->
      val tulo = pohja.askeleet.fold(0f) { acc, asema -> acc + kroma[(pohja.juuri + asema) % 12] }
      // A chord vector with n ones has norm √n, so an exact match scores 1.
      val kosini = tulo / (normi * sqrt(pohja.askeleet.size.toFloat()))
      // Neljän äänen pohjat saavat pienen sakon.
      if (pohja.askeleet.size == 4) kosini - seiskasakko else kosini
    }
  }
}
