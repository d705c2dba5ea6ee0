/*
 * Cleans up when a Compose disposable effect ends by pausing the playback controller, then
 * stopping the touch source and the optional MIDI source.
 */
package com.jalvatro.figurenoter.sovellus.esitys

import androidx.compose.runtime.DisposableEffectResult

import com.jalvatro.figurenoter.soitin.esitys.Esitysohjain
import com.jalvatro.figurenoter.soitin.esitys.KosketusSyötelähde
import com.jalvatro.figurenoter.soitin.esitys.MidiSyötelähde

class EsitysNakymaDisposable(
    private val ohjain: Esitysohjain,
    private val kosketus: KosketusSyötelähde,
    private val midisyöte: MidiSyötelähde?,
) : DisposableEffectResult {
    override fun dispose() {
        ohjain.tauko()
        kosketus.pysäytä()
        // The callback is cleared after stopping, so later changes from the source invoke no
        // callback.
        kosketus.muuttui = null
        midisyöte?.pysäytä()
        midisyöte?.muuttui = null
    }
}
