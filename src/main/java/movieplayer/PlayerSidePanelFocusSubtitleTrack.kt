package movieplayer

import androidx.compose.runtime.MutableIntState

import kotlin.Unit

/**
 * Focus callback for an entry of the subtitle track list in `PlayerSidePanel`.
 *
 * @param choiceIndex The index of the entry.
 * @param focusedPanelItemIndex The state holding the index of the focused panel item.
 */
internal class PlayerSidePanelFocusSubtitleTrack(
    private val choiceIndex: Int,
    private val focusedPanelItemIndex: MutableIntState,
) : () -> Unit {

    /**
     * Marks the entry as the focused panel item.
     */
    override fun invoke() {
        // Stores the choice index as given, overwriting whatever entry held focus before; no range
        // check is made.
        focusedPanelItemIndex.intValue = choiceIndex
    }
}
