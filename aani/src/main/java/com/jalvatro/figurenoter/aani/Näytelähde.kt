package com.jalvatro.figurenoter.aani

/** Äänilähde, jonka näytteet luetaan paloina käsittelijälle. */
interface Näytelähde {
  /** Kesto sekunneissa, jos se tiedetään. */
  val kesto: Double?
  fun lue(käsittele: (FloatArray) -> Unit)
}
