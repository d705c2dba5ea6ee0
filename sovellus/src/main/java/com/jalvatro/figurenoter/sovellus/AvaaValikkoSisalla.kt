/*
 * Sets the shared valikko flag to true when invoked, with the same body as AvaaValikko.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

internal class AvaaValikkoSisalla(private val valikko: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        valikko.value = true
    }
}
