package movieplayer

/**
 * Content type factory for the `itemsIndexed` call of a lazy list in `PlayerSidePanel`.
 *
 * @param items The items of the list.
 */
internal class PlayerSidePanelItemContentTypes(
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Reads the item at [index] and always returns `null` as content type.
     *
     * @param index The index of the item.
     */
    override fun invoke(index: Int): Any? {
        // Reading the item throws for an out-of-range index; the null result puts every item in
        // one content type.
        items[index]
        return null
    }
}
