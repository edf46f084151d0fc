package movieplayer

// Item key lookup for a lazy list of the player side panel.
class PlayerSidePanelTrackKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws if index is outside items. The key function receives both the index and its item.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
