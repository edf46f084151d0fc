/*
 * Bounds-checks the index against items and returns null for every valid index.
 */
package com.miberix.miberix

class ItemsIndexedContentType(
    private val items: List<SettingsItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
