/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.jalvatro.figurenoter.sovellus

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(p0: Any?): Any? {
        return null
    }
}
