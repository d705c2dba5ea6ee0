/*
 * Pairs a row's vertical position y with its list of Tahtiasettelu layouts.
 */
package com.jalvatro.figurenoter.ydin

public data class Riviasettelu(
  val y: Double,
  public val tahdit: List<Tahtiasettelu>,
)
