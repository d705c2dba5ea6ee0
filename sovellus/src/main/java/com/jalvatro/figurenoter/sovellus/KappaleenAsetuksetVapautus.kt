/*
 * On dispose, passes the current value to the function held in kirjaaNyt, but only if it differs
 * by equals from the saved value.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class KappaleenAsetuksetVapautus<T>(
    private val nykyinen: State<T>,
    private val tallennettu: State<T>,
    private val kirjaaNyt: State<(T) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        if (nykyinen.value != tallennettu.value) kirjaaNyt.value(nykyinen.value)
    }
}
