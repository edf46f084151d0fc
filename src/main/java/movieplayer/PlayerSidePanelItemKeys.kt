package movieplayer

/**
 * Key factory for the `itemsIndexed` call of a lazy list in `PlayerSidePanel`.
 *
 * @param key The key function taking the index and the item at that index.
 * @param items The items of the list.
 */
internal class PlayerSidePanelItemKeys(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Returns the key of the item at [index].
     *
     * @param index The index of the item.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
