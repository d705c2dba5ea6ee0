package com.jalvatro.figurenoter.ydin

/** Nuottien syötön asetukset: kesto, pisteellisyys, oktaavi ja etumerkki. */
data class Syöttöasetukset(
  val kesto: Kesto = Kesto.neljäsosa,
  val pisteellinen: Boolean = false,
  val oktaavi: Oktaavi = Oktaavi.yksiviivainen,
  val etumerkki: Etumerkki? = null
) {

  /** Siirtää oktaavia annetun määrän verran rajoissa iso–kolmiviivainen. */
  fun siirräOktaavia(määrä: Int): Syöttöasetukset {
    // Clamps to iso–kolmiviivainen, so steps beyond either end stop there. The !! relies on every
    // raw value in that range mapping to an Oktaavi.
    val uusi = minOf(maxOf(oktaavi.rawValue + määrä, Oktaavi.iso.rawValue), Oktaavi.kolmiviivainen.rawValue)
    return copy(
      oktaavi = Oktaavi.raaka(uusi)!!
    )
  }
}
