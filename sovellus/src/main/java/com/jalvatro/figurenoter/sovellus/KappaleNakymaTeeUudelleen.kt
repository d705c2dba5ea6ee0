/*
 * Zero-argument function reference bound to an Editori receiver. Invoke casts the receiver to
 * Editori and calls teeUudelleen, so redo can be passed as a callback.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.sovellus.editori.Editori

private class KappaleNakymaTeeUudelleen(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, Editori::class.java, "teeUudelleen", "teeUudelleen()V", 0), kotlin.jvm.functions.Function0<Any?> {
    fun invokeTeeUudelleen() { (receiver as Editori).teeUudelleen() }
    override fun invoke() { invokeTeeUudelleen() }
}
