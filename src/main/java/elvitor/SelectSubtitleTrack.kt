/*
 * A no-argument callback that hands its fixed subtitle track to the selection handler.
 */
package elvitor

internal class SelectSubtitleTrack(
    private val onSubtitleTrack: (SeriesTrackInfo) -> Unit,
    private val track: SeriesTrackInfo
) : () -> Unit {
    override fun invoke() {
        onSubtitleTrack(track)
    }
}
