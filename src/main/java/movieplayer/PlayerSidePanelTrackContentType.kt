package movieplayer

// Content type lookup for a lazy list of the player side panel; every item shares one type.
class PlayerSidePanelTrackContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads the item only so a bad index throws. Returning null gives every row the same content
     * type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
