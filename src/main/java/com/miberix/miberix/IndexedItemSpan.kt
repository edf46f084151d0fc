/*
 * Adapts an (index, item) span lambda to the (scope, index) form a lazy grid uses. It fetches
 * items[index] and calls the lambda on the given scope.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class IndexedItemSpan(
    private val span: LazyGridItemSpanScope.(
        index: Int, item: Any?
    ) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return scope.span(index, items[index])
    }
}
