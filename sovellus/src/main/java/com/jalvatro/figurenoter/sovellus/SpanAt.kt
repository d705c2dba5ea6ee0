/*
 * Turns an item-based span function into an index-based one. The grid scope is passed through
 * unchanged, and items[p1] is given as the item, so p1 must be a valid index.
 */
package com.jalvatro.figurenoter.sovellus

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SpanAt(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<*>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(p0: LazyGridItemSpanScope, p1: Int): GridItemSpan {
        return span(p0, items[p1])
    }
}
