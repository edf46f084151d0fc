/*
 * Function object that passes its fixed track to onTrackClick when invoked.
 */
package movieplayer

internal class TrackClickAction(
    private val onTrackClick: (VodTrackInfo) -> Unit,
    private val track: VodTrackInfo,
) : () -> Unit {
    override fun invoke() {
        onTrackClick(track)
    }
}
