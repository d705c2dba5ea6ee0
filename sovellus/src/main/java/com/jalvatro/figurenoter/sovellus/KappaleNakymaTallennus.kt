/*
 * When the effect is disposed, it saves the editor by calling editori.tallenna every time.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult
import com.jalvatro.figurenoter.sovellus.editori.Editori

class KappaleNakymaTallennus(private val editori: Editori) : DisposableEffectResult {
    override fun dispose() { editori.tallenna() }
}
