package movieplayer

import kotlin.Unit

/**
 * Click callback for an entry of the subtitle track list in `PlayerSidePanel`.
 *
 * @param onSubtitleTrack Called with the selected subtitle track.
 * @param track The subtitle track of the entry.
 */
internal class PlayerSidePanelSubtitleTrackAction(
    private val onSubtitleTrack: (VodTrackInfo) -> Unit,
    private val track: VodTrackInfo,
) : () -> Unit {

    /**
     * Selects the subtitle track.
     */
    override fun invoke() {
        // Hands over the track captured at construction, so later list changes do not redirect the
        // click.
        onSubtitleTrack(track)
    }
}
