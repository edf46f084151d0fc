/*
 * Lazy-list key function that passes each index and its track to key.
 */
package movieplayer

class TrackItemKey(
    private val key: (Int, VodTrackInfo) -> Any,
    private val items: List<VodTrackInfo>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
