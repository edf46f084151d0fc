/*
 * Adapts a two-argument key function into a key lookup that takes only an index into items.
 */
package elvitor

class AspectRatioItemKey(
    private val key: (Int, SeriesAspectRatioMode) -> Any,
    private val items: List<SeriesAspectRatioMode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
