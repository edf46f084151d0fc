/*
 * Computes each key from an index and the item stored there.
 */
package com.miberix.miberix

class TvSettingsItemKeyFunction(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
