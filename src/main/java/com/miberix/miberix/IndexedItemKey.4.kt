/*
 * Turns an (index, item) key function into an index-only one; an out-of-range index throws.
 */
package com.miberix.miberix

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
