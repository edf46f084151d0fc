/*
 * Renders one row of an aspect-ratio choice list as a PanelChoiceRow for a given index. The row's
 * mode comes from items. Its own focus requester is the entry at the same index in
 * panelFocusRequesters, and its neighbours are the adjacent entries, so that list must be at least
 * as long as items. Focus and clicks are reported back through the shared focusedPanelItemIndex
 * and onAspectRatio.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.miberix.miberix.domPlayerEnumLabel

class AspectRatioPanelItem(
    private val items: List<VodAspectRatioMode>,
    private val uiState: VodPlayerState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val displayModes: List<VodAspectRatioMode>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onAspectRatio: (VodAspectRatioMode) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val mode = items[index]
        PanelChoiceRow(
            title = domPlayerEnumLabel(mode.label),
            subtitle = "",
            selected = mode == uiState.aspectRatioMode,
            focusRequester = panelFocusRequesters[index],
            upFocusRequester = if (index == 0) {
                closeFocusRequester
            } else {
                panelFocusRequesters[index - 1]
            },
            downFocusRequester = if (index == displayModes.lastIndex) {
                // The down link stops at displayModes.lastIndex instead of wrapping; with three
                // modes, row 0 goes up to the close control and row 2 gets Cancel.
                FocusRequester.Cancel
            } else {
                panelFocusRequesters[index + 1]
            },
            enabled = true,
            onFocused = remember(focusedPanelItemIndex, index) {
                { focusedPanelItemIndex.intValue = index }
            },
            onClick = remember(onAspectRatio, mode) {
                { onAspectRatio(mode) }
            },
        )
    }
}
