/*
 * Passes each index and its item from items to key, returning the result.
 */
package com.miberix.miberix

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(it: Int): Any {
        return key(it, items[it])
    }
}
