/*
 * A no-argument callback that marks its fixed index as the focused panel item.
 */
package elvitor

import androidx.compose.runtime.MutableIntState

internal class FocusSleepTimerItem(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        focusedPanelItemIndex.intValue = index
    }
}
