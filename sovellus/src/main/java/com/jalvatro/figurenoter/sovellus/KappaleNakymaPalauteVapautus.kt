/*
 * On dispose, stops Ääni.palaute only when the given state's value is non-null. A null value
 * leaves it untouched.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class KappaleNakymaPalauteVapautus(private val toistoDelegate: MutableState<*>) : DisposableEffectResult {
    override fun dispose() { if (toistoDelegate.value != null) { Ääni.palaute.pysäytä() } }
}
