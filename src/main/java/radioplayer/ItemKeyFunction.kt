/*
 * Builds each list key from the index and its item; an out-of-range index throws before key runs.
 */
package radioplayer

private class ItemKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
