package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult

/**
 * Poistaa asetusnäkymän eston, kun näkymä poistuu.
 */
class AsetusnakymaDisposable : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition and resets the flag whatever its previous value.
        Asetusnäkymä.estetty = false
    }
}
