package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.runtime.DisposableEffectResult

import com.jalvatro.figurenoter.soitin.esitys.Esitysohjain
import com.jalvatro.figurenoter.soitin.esitys.KosketusSyuf6telue4hde
import com.jalvatro.figurenoter.soitin.esitys.MidiSyuf6telue4hde

class EsitysNakymaDisposable(
    private val ohjain: Esitysohjain,
    private val kosketus: KosketusSyuf6telue4hde,
    private val midisyöte: MidiSyuf6telue4hde?,
) : DisposableEffectResult {
    /**
     * Clears muuttui after stopping each input so no callback reaches a disposed view. midisyöte
     * may be null.
     */
    override fun dispose() {
        ohjain.tauko()
        kosketus.pysäytä()
        kosketus.muuttui = null
        midisyöte?.pysäytä()
        midisyöte?.muuttui = null
    }
}
