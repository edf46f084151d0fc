package movieplayer

import androidx.compose.runtime.MutableIntState

import kotlin.Unit

/**
 * Focus callback for an entry of the aspect ratio list in `PlayerSidePanel`.
 *
 * @param index The index of the entry.
 * @param focusedPanelItemIndex The state holding the index of the focused panel item.
 */
internal class PlayerSidePanelFocusAspectRatio(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState,
) : () -> Unit {

    /**
     * Marks the entry as the focused panel item.
     */
    override fun invoke() {
        // Records this entry as focused, replacing the previous index; the value is not
        // range-checked here.
        focusedPanelItemIndex.intValue = index
    }
}
