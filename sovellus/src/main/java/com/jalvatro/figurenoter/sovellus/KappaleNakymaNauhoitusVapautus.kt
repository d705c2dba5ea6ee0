/*
 * On dispose, stops the editor's recording controller if both the recording and its controller
 * exist, and otherwise does nothing.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult
import com.jalvatro.figurenoter.sovellus.editori.Editori

class KappaleNakymaNauhoitusVapautus(private val editori: Editori) : DisposableEffectResult {
    override fun dispose() { editori.nauhoitus?.ohjain?.lopeta() }
}
