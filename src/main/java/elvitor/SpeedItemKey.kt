/*
 * Turns an index into a key by passing both the index and items' value to key.
 */
package elvitor

class SpeedItemKey(
    private val key: (Int, Float) -> Any,
    private val items: List<Float>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
