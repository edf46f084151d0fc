/*
 * Binds one track to a click callback as a no-argument action.
 */
package elvitor

internal class TrackClickAction(
    private val onTrackClick: (SeriesTrackInfo) -> Unit,
    private val track: SeriesTrackInfo,
) : () -> Unit {
    override fun invoke() {
        onTrackClick(track)
    }
}
