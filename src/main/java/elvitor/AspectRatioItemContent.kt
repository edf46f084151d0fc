/*
 * Renders one row of the aspect-ratio choice list for an index that the lazy list supplies. The
 * mode is looked up in items, and the row is marked selected when that mode equals the state's
 * current aspect ratio. Focus is chained to the neighbouring rows: row 0 points back to the close
 * button, and the row at displayModes' last index stops forward movement with
 * FocusRequester.Cancel. panelFocusRequesters needs an entry for every index, and one for index +
 * 1 on each row before that last index.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.domPlayerEnumLabel

class AspectRatioItemContent(
    private val items: List<SeriesAspectRatioMode>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val displayModes: List<SeriesAspectRatioMode>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onAspectRatio: (SeriesAspectRatioMode) -> Unit
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val mode = items[index]
        val title = domPlayerEnumLabel(mode.label)
        val onFocus: () -> Unit = remember(focusedPanelItemIndex, index) { FocusAspectRatioItem(index, focusedPanelItemIndex) }
        // Keyed on the ordinal, so the callback is rebuilt only when a different mode occupies
        // this row or the callback changes.
        val onClick: () -> Unit = remember(onAspectRatio, mode.ordinal) { SelectAspectRatio(onAspectRatio, mode) }
        PanelChoiceRow(
            title = title,
            subtitle = "",
            selected = mode == uiState.aspectRatioMode,
            focusRequester = panelFocusRequesters[index],
            previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
            nextFocusRequester = if (index == displayModes.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
            enabled = true,
            onFocus = onFocus,
            onClick = onClick
        )
    }
}
