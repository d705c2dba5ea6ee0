/*
 * Keeps the set of held MIDI notes from paina and päästä calls and, after each change, passes the
 * whole set to muuttui with every note at 1.0.
 */
package com.jalvatro.figurenoter.soitin.esitys

/**
 * Kosketusnäytön kosketinsyöte: pohjassa olevat midi-sävelet ilmoitetaan soiviksi
 * täydellä voimakkuudella.
 */
class KosketusSyötelähde : Syötelähde {
    override val ominaisuudet = Syötteenominaisuudet.kosketin
    override var muuttui: ((Soivat) -> Unit)? = null

    private val pohjassa = mutableSetOf<Int>()

    override fun käynnistä() {}
    /**
     * Clears the held notes without calling muuttui.
     */
    override fun pysäytä() = pohjassa.clear()

    fun paina(midi: Int) { pohjassa.add(midi); ilmoita() }
    fun päästä(midi: Int) { pohjassa.remove(midi); ilmoita() }

    private fun ilmoita() {
        muuttui?.invoke(
            Soivat(pohjassa.associateWith { 1.0 }))
    }
}
