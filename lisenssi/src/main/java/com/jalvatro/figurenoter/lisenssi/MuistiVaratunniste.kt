/*
 * Holds one identifier in memory, null until saved; each save overwrites it.
 */
package com.jalvatro.figurenoter.lisenssi

class MuistiVaratunniste : Varatunnisteet {
    private var tunniste: String? = null
    @Synchronized override fun lue(): String? = tunniste
    @Synchronized override fun tallenna(tunniste: String) { this.tunniste = tunniste }
}
