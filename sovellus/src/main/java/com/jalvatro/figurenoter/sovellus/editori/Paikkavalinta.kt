package com.jalvatro.figurenoter.sovellus.editori

import com.jalvatro.figurenoter.ydin.Sointusijoitus

/**
 * Osoittaa valitun paikan: tahdin ja sijoituksen tahdin sisällä.
 */
data class Paikkavalinta(val tahti: Int, val sijoitus: Sointusijoitus) {
    /**
     * Equality still compares the wrapped Sointusijoitus, not the isku value alone.
     */
    constructor(tahti: Int, isku: Double) : this(tahti, Sointusijoitus(isku))

    val isku: Double get() = sijoitus.isku
}
