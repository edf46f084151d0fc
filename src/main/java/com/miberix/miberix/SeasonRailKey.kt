/*
 * Derives each season row's key from its index and item through key.
 */
package com.miberix.miberix

internal class SeasonRailKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
