/*
 * Adapts an (index, item) key function to a lookup by index alone.
 */
package com.miberix.miberix

class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
