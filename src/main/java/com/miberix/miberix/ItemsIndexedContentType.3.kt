/*
 * Reads items at the index, so a bad index throws, then returns null.
 */
package com.miberix.miberix

class ItemsIndexedContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
