/*
 * Returns null as the content type for every index, after reading items[i].
 */
package movieplayer

class TrackItemContentType(
    private val items: List<VodTrackInfo>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
