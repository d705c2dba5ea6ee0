/*
 * Callback that sets the shared valikko flag to true on every invocation.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

internal class AvaaValikko(private val valikko: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        valikko.value = true
    }
}
