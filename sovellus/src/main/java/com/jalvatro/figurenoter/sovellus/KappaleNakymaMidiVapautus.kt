/*
 * When the effect is disposed, it clears the receiver and the device-change callback from
 * Midi.kosketin.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult

class KappaleNakymaMidiVapautus : DisposableEffectResult {
    override fun dispose() {
        Midi.kosketin.vastaanottaja = null
        Midi.kosketin.laitteetMuuttuivat = null
    }
}
