package movieplayer

import androidx.compose.runtime.MutableIntState

import kotlin.Unit

/**
 * Focus callback for an entry of the audio track list in `PlayerSidePanel`.
 *
 * @param index The index of the entry.
 * @param focusedPanelItemIndex The state holding the index of the focused panel item.
 */
internal class PlayerSidePanelFocusAudioTrack(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState,
) : () -> Unit {

    /**
     * Marks the entry as the focused panel item.
     */
    override fun invoke() {
        // Overwrites any earlier focused index, so whichever entry gained focus last is the one
        // recorded.
        focusedPanelItemIndex.intValue = index
    }
}
