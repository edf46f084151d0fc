package movieplayer

// Content type lookup for the audio track list of the player side panel; every item shares one type.
class PlayerSidePanelAudioTrackContentType(
    private val items: List<VodTrackInfo>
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
