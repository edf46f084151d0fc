package elvitor

import androidx.compose.runtime.MutableIntState

/**
 * Marks this more-options row's index as the panel's focused item.
 */
private class FocusMoreOptionItem(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        focusedPanelItemIndex.intValue = index
    }
}
