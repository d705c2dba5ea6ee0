package com.jalvatro.figurenoter.aani

/** Kappaleen sävellaji arvioituna kaikkien kehysten kromien summasta. */
val Sointuanalyysi.sävellaji: Sävellajiarvio.Tulos
  get() {
    // With no frames, all twelve sums stay zero.
    val summa = FloatArray(12)
    kehykset.forEach { kehys -> for (i in 0..11) summa[i] += kehys.kroma[i] }
    return Sävellajiarvio.arvioi(summa.toList())
  }
