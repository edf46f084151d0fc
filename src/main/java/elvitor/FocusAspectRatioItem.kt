/*
 * A reusable no-argument callback that records its fixed index as the focused panel item.
 */
package elvitor

import androidx.compose.runtime.MutableIntState

internal class FocusAspectRatioItem(
    private val index: Int,
    private val focusedPanelItemIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        focusedPanelItemIndex.intValue = index
    }
}
