/*
 * Function reference bound to an Editori receiver. Invoking it calls kumoa on that receiver, so
 * undo can be passed as a callback.
 */
package com.jalvatro.figurenoter.sovellus

import com.jalvatro.figurenoter.sovellus.editori.Editori

private class KappaleNakymaKumoa(receiver: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, receiver, Editori::class.java, "kumoa", "kumoa()V", 0), kotlin.jvm.functions.Function0<Any?> {
    fun invokeKumoa() { (receiver as Editori).kumoa() }
    override fun invoke() { invokeKumoa() }
}
