package com.jalvatro.figurenoter.sovellus.editori

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jalvatro.figurenoter.soitin.nauhoitus.Nauhoitusohjain
import com.jalvatro.figurenoter.ydin.Tahti

class Nauhoitus(val ohjain: Nauhoitusohjain, val alkaen: Int, val raita: Int) {
    // Kopioi ohjaimen tilan Compose-tiloihin, jotta näkymä päivittyy.
    private fun peilaa() {
        tila = ohjain.tila
        laskuri = ohjain.laskuri
        nykyinenTahti = ohjain.nykyinenTahti
        keskeneräiset = ohjain.keskeneräiset
    }

    /**
     * The Compose state is refreshed only here and in lopeta, so ohjain changes made elsewhere
     * stay invisible until one of these runs.
     */
    fun päivitä() { ohjain.päivitä(); peilaa() }
    fun lopeta() { ohjain.lopeta(); peilaa() }

    /**
     * Initial values are read from ohjain once, at construction.
     */
    var tila by mutableStateOf(ohjain.tila);  private set
    var laskuri by mutableStateOf(ohjain.laskuri);  private set
    var nykyinenTahti by mutableStateOf(ohjain.nykyinenTahti);  private set
    var keskeneräiset: List<Tahti> by mutableStateOf(ohjain.keskeneräiset);  private set
}
