/*
 * Reads items[index] to check the index, then gives every row null.
 */
package com.miberix.miberix

class SleepTimerItemContentType(
    private val items: List<Pair<Int, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
