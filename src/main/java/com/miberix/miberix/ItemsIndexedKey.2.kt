/*
 * Produces a lazy-list item key by passing the index and its item to the supplied key function.
 */
package com.miberix.miberix

class ItemsIndexedKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<SettingsItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
