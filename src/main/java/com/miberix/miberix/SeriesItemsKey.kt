/*
 * Adapts an (index, item) key function into an index-only key lookup.
 */
package com.miberix.miberix

class SeriesItemsKey<T>(
  private val key: (index: Int, item: T) -> Any,
  private val items: List<T>
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
