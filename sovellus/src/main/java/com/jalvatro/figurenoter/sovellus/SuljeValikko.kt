/*
 * Callback that sets the shared valikko flag to false, the opposite of AvaaValikko.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

internal class SuljeValikko(private val valikko: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        valikko.value = false
    }
}
