/*
 * Hands a fixed sample array to the handler in 22050-sample copies, one second each at the assumed
 * 22050 Hz; the last copy may be shorter.
 */
package com.jalvatro.figurenoter.aani

import kotlin.math.min

/** Valmiit näytteet äänilähteenä. */
class Näytteet(val arvot: FloatArray) : Näytelähde {
  override val kesto get() = arvot.size / 22050.0
  override fun lue(käsittele: (FloatArray) -> Unit) {
    val pala = 22050
    for (i in 0 until arvot.size step pala) {
      käsittele(arvot.copyOfRange(i, min(i + pala, arvot.size)))
    }
  }
}
