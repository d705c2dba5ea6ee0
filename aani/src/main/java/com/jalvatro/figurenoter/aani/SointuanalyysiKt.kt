@file:JvmName("SointuanalyysiKt")

package com.jalvatro.figurenoter.aani

/**
 * Tempon puolitus: joka toinen isku jää jäljelle ja tempo puolittuu.
 */
fun Sointuanalyysi.puolitettu(): Sointuanalyysi {
  // Keeps indices 0, 2, 4, and so on, so 5 beats become 3.
  val uudetIskut = iskut.indices.step(2).map { iskut[it] }
  return copy(iskut = uudetIskut, tempo = tempo / 2)
}

/**
 * Tempon tuplaus: jokaisen iskuvälin keskelle lisätään isku ja tempo tuplautuu.
 * Viimeisen iskun jälkeinen väli lasketaan tempon mukaan.
 */
fun Sointuanalyysi.tuplattu(): Sointuanalyysi {
  val tempoVäli = 60.0 / tempo
  val uudetIskut = mutableListOf<Double>()
  for ((i, isku) in iskut.withIndex()) {
    // The last beat has no successor, so its midpoint is half a tempo gap later. The beat count
    // always doubles.
    val nykyinenVälinpäähän = if (i + 1 < iskut.size) iskut[i + 1] else isku + tempoVäli
    uudetIskut.add(isku)
    uudetIskut.add((isku + nykyinenVälinpäähän) / 2)
  }
  return copy(iskut = uudetIskut, tempo = tempo * 2)
}
