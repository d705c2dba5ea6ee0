/*
 * Holds verified license contents; Allekirjoitus.tarkista sets exactly one of avain and
 * sähköposti, and leaves vanhenee null when there is no expiry.
 */
package com.jalvatro.figurenoter.lisenssi

import java.time.Instant

data class AllekirjoitettuLisenssi(
    val avain: String?,
    val sähköposti: String?,
    val laite: String,
    val tila: String,
    val ominaisuudet: Map<String, Boolean>,
    val vanhenee: Instant?,
    val voimassaAsti: Instant,
)
