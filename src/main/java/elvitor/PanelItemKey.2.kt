package elvitor

/**
 * Lazy-list key built from the index and the item stored there.
 */
class PanelItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
