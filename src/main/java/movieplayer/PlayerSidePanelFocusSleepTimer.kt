package movieplayer

import androidx.compose.runtime.MutableIntState

import kotlin.Unit

/**
 * Focus callback for an entry of the sleep timer list in `PlayerSidePanel`.
 *
 * @param index The index of the entry.
 * @param focusedPanelItemIndex The state holding the index of the focused panel item.
 */
internal class PlayerSidePanelFocusSleepTimer(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState,
) : () -> Unit {

    /**
     * Marks the entry as the focused panel item.
     */
    override fun invoke() {
        // Replaces the previous focused index with this entry's; nothing here checks it against
        // the list size.
        focusedPanelItemIndex.intValue = index
    }
}
