/*
 * Adapts an index-and-item key function to take only an index.
 */
package com.miberix.miberix

class IndexedItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
