/*
 * A no-argument callback that stores its fixed index in the shared focused-item state.
 */
package elvitor

import androidx.compose.runtime.MutableIntState

internal class FocusSpeedItem(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        focusedPanelItemIndex.intValue = index
    }
}
