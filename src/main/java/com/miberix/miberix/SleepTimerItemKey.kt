/*
 * Computes row keys by calling key with index and items[index].
 */
package com.miberix.miberix

class SleepTimerItemKey(
    private val key: (Int, Pair<Int, String>) -> Any,
    private val items: List<Pair<Int, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
