package com.jalvatro.figurenoter.aani

/** Mikrofonin äänivirta, jota luetaan paloittain. */
interface Mikrofonivirta : AutoCloseable {
  val näytetaajuus: Double

  /** Tallennetun signaalin viive. */
  val viive: Double

  /** Käynnistää lukemisen. */
  fun aloita()

  fun lue(kohde: FloatArray): Int
}
