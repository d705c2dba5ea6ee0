package com.jalvatro.figurenoter.ydin

/** Syötön virhe, jossa on viesti ja valinnainen korjausohje. */
class Syötevirhe(
  val viesti: String,
  val ohje: String? = null
) : Exception(viesti) {

  /**
   * Equality uses only viesti and ohje, so the stack trace is ignored.
   */
  override fun equals(other: Any?): Boolean =
    other is Syötevirhe && other.viesti == viesti && other.ohje == ohje

  override fun hashCode(): Int = viesti.hashCode() * 31 + (ohje?.hashCode() ?: 0)
}
