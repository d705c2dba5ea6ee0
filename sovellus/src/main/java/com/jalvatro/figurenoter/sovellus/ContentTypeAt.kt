/*
 * Turns an item-based contentType function into an index-based one by looking up items[p0], so p0
 * must be a valid index.
 */
package com.jalvatro.figurenoter.sovellus

class ContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        return contentType(items[p0])
    }
}
