/*
 * Stores track data. Instrument and volume are omitted from encoded output when null, and the
 * getters below supply defaults.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
public data class Raitatieto(
  val nimi: String,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val soitin: String? = null,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val voimakkuus: Double? = null,
) {
  /**
   * A missing or unrecognised name falls back to piano.
   */
  public val soitinlaji: Soitin
    get() = Soitin.entries.firstOrNull { it.name == soitin } ?: Soitin.piano

  /**
   * A missing volume means 1.0, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
   */
  public val äänenvoimakkuus: Double
    get() = (voimakkuus ?: 1.0).coerceIn(0.0, 1.0)
}
