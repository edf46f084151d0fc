/*
 * Adapts a key function of index and item to an index-only lookup.
 */
package com.miberix.miberix

internal class ActorItemKey(
    private val key: (index: Int, item: CastMember) -> Any,
    private val items: List<CastMember>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
