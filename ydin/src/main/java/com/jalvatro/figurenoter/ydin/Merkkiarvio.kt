package com.jalvatro.figurenoter.ydin

/**
 * Tekstin leveyden arvio merkkiluokkien osuuksista. Sointutyylin leveys kerrotaan lihavuuskertoimella.
 */
class Merkkiarvio : Tekstimittari {
    override fun leveys(teksti: String, tyyli: Tekstityyli): Double {
        // Chord text is widened by 1.08. Other styles use the share times the size unchanged.
        return osuus(teksti) * tyyli.koko * (if (tyyli == Tekstityyli.sointu) 1.08 else 1.0)
    }
}
