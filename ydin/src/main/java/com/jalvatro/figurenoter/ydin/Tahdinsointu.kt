/*
 * Holds a Sointu at a beat (isku); the optional fields are left out of serialized output while
 * null, and which one is set decides the placement mode.
 */
package com.jalvatro.figurenoter.ydin

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class Tahdinsointu(
    val isku: Double,
    val sointu: Sointu,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val tavuankkuri: Tavuankkuri? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val osuus: Double? = null,
) {
    val tapa: Sijoittelutapa
        get() = when {
            // When both optional fields are set, tavuankkuri is checked first, so the mode is
            // tavulle.
            tavuankkuri != null -> Sijoittelutapa.tavulle
            osuus != null -> Sijoittelutapa.vapaasti
            else -> Sijoittelutapa.iskulle
        }
}
