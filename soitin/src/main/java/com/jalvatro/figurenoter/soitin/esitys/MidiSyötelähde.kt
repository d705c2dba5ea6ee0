/*
 * Turns messages from a Midikosketin into held notes: käynnistä borrows its messages, each alas or
 * ylös message updates the set, the full set goes to muuttui at 1.0, and pysäytä returns the loan
 * and clears the set.
 */
package com.jalvatro.figurenoter.soitin.esitys

import com.jalvatro.figurenoter.soitin.Midikosketin
import com.jalvatro.figurenoter.ydin.MidiViesti

/**
 * Ulkoisen midi-koskettimen syöte: lainaa koskettimen viestit käynnistettäessä ja
 * ilmoittaa pohjassa olevat sävelet soiviksi täydellä voimakkuudella.
 */
class MidiSyötelähde(private val kosketin: Midikosketin) : Syötelähde {
    override val ominaisuudet = Syötteenominaisuudet.kosketin
    override var muuttui: ((Soivat) -> Unit)? = null

    /**
     * Null until käynnistä borrows; a second käynnistä then does nothing.
     */
    private var laina: Long? = null
    private val pohjassa = mutableSetOf<Int>()

    override fun käynnistä() {
        if (laina != null) return
        laina = kosketin.lainaa { käsittele(it) }
    }

    override fun pysäytä() {
        laina?.let {
            kosketin.palauta(it)
            laina = null
            pohjassa.clear()
        }
    }

    private fun käsittele(viesti: MidiViesti) {
        when (viesti) {
            is MidiViesti.alas -> pohjassa.add(viesti.midi)
            is MidiViesti.ylös -> pohjassa.remove(viesti.midi)
        }
        muuttui?.invoke(Soivat(pohjassa.associateWith { 1.0 }))
    }
}
