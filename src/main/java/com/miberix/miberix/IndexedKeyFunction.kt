/*
 * Turns a list index into a lazy-list key by passing the index and its item to key.
 */
package com.miberix.miberix

private class IndexedKeyFunction(
    private val items: List<AdminMessage>,
    private val key: (Int, AdminMessage) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
