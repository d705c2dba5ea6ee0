/*
 * Clears the valikko flag, then records k in poistettava, so one invocation updates both shared
 * states in that order.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.runtime.MutableState

internal class ValitsePoistettava(
    private val k: KirjastonKappale,
    private val valikko: MutableState<Boolean>,
    private val poistettava: MutableState<KirjastonKappale?>
) : Function0<Unit> {
    override fun invoke() {
        valikko.value = false
        poistettava.value = k
    }
}
