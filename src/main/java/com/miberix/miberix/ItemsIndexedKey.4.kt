/*
 * Returns a per-index key lambda that passes the index and item to key.
 */
package com.miberix.miberix

private fun ItemsIndexedKey(
    key: (index: Int, item: Any?) -> Any?,
    items: List<Any>
): (Int) -> Any? {
    return { index -> key(index, items[index]) }
}
