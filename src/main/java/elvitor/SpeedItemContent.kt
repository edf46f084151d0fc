/*
 * Renders one playback-speed row in the panel for an index that the lazy list supplies. The
 * formatted speed becomes the title. The subtitle separates normal speed from custom ones. The row
 * counts as selected only when its value exactly equals the state's playbackSpeed. Focus goes back
 * from row 0 to the close button. Forward focus ends at speeds' last index with
 * FocusRequester.Cancel; every other row links to its adjacent requesters.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerText

class SpeedItemContent(
    private val items: List<Float>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val speeds: List<Float>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSpeed: (Float) -> Unit
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val speed = items[index]
        val speedLabel = formatSpeed(speed)
        // Exact float comparison: only 1f gets the "Normale" label.
        val speedDescription = if (speed == 1f) {
            domPlayerEnumLabel("Normale")
        } else {
            domPlayerText(DomPlayerTextKey.CUSTOM)
        }
        // Remembered so the row keeps one callback instance while the index and holder stay the
        // same.
        val onFocus: () -> Unit = remember(focusedPanelItemIndex, index) { FocusSpeedItem(index, focusedPanelItemIndex) }
        // Keyed on the float value, so a row that comes to show a different speed gets a new click
        // callback.
        val onClick: () -> Unit = remember(onSpeed, speed) { SelectSpeed(onSpeed, speed) }
        PanelChoiceRow(
            title = speedLabel,
            subtitle = speedDescription,
            selected = speed == uiState.playbackSpeed,
            focusRequester = panelFocusRequesters[index],
            previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
            nextFocusRequester = if (index == speeds.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
            enabled = true,
            onFocus = onFocus,
            onClick = onClick
        )
    }
}
