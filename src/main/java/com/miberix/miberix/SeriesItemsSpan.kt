/*
 * Turns an index-and-item span lambda into an index-only one: the item is read from items, then
 * the lambda runs on scope.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class SeriesItemsSpan<T>(
  private val span:
    LazyGridItemSpanScope.(index: Int, item: T) -> GridItemSpan,
  private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, index, items[index])
  }
}
