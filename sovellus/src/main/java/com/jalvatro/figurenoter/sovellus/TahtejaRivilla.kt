package com.jalvatro.figurenoter.sovellus

/** Kuinka monta tahtia riville asetellaan. */
object TahtejaRivilla {
    const val avain = "asettelu.tahtejaRivilla"
    /**
     * Option 0 means no target: tavoite turns any value of 1 or less into null.
     */
    val vaihtoehdot = listOf(0, 3, 4)

    const val tasaisetAvain = "asettelu.tasaisetRivit"
    const val tasaisetOletus = true

    /** Asetusarvo asettelun tavoitteeksi; arvo ≤ 1 tarkoittaa, ettei tavoitetta ole. */
    fun tavoite(arvo: Int): Int? = arvo.takeIf { it > 1 }

    /**
     * Read from the settings on every access, so changes apply without a restart.
     */
    val nykyinen: Int? get() = tavoite(Asetukset.tahtejaRivilla)

    /** Tasataanko rivit. */
    val tasaisetNyt: Boolean get() = Asetukset.tasaisetRivit
}
