/*
 * Maps an index to key(items[index]), so the index must lie within items.
 */
package com.jalvatro.figurenoter.sovellus

class KeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(p0: Int) : Any {
        return key(items[p0])
    }
}
