package movieplayer

// Item key lookup for the audio track list of the player side panel.
class PlayerSidePanelAudioTrackKey(
    private val key: (index: Int, item: VodTrackInfo) -> Any,
    private val items: List<VodTrackInfo>
) : (Int) -> Any {
    /**
     * Throws if index is outside items. The key function receives both the index and its track.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
