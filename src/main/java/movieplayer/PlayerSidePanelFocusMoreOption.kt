package movieplayer

import androidx.compose.runtime.MutableIntState

import kotlin.Unit

/**
 * Focus callback for an entry of the more options list in `PlayerSidePanel`.
 *
 * @param index The index of the entry.
 * @param focusedPanelItemIndex The state holding the index of the focused panel item.
 */
internal class PlayerSidePanelFocusMoreOption(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState,
) : () -> Unit {

    /**
     * Marks the entry as the focused panel item.
     */
    override fun invoke() {
        // Overwrites any earlier focused index, so the last entry to gain focus wins; no range
        // check is made.
        focusedPanelItemIndex.intValue = index
    }
}
