/*
 * Holds a note name with an optional accidental. When decoding, the accidental must be present in
 * the input even if it is null.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Sävelnimi ja sen mahdollinen etumerkki. */
@Serializable
@SerialName("com.jalvatro.figurenoter.ydin.Poikkeuss\u00e4vel")
public data class Poikkeussävel(
  val sävelnimi: Sävelnimi,
  @Required val etumerkki: Etumerkki? = null,
) {
  /**
   * Builds the same text a generated data-class toString would give.
   */
  override fun toString(): String =
    "Poikkeuss\u00e4vel(s\u00e4velnimi=" + sävelnimi + ", etumerkki=" + etumerkki + ")"
}
