/*
 * A no-argument callback that records its fixed index as the currently focused panel item.
 */
package elvitor

import androidx.compose.runtime.MutableIntState

internal class FocusSubtitleTrackItem(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        focusedPanelItemIndex.intValue = index
    }
}
