/*
 * Draws one sleep-timer choice row inside a lazy list and wires its focus links and actions. Focus
 * moves up from the first row to the close control and stops at the last row. The row is marked
 * selected when its option equals the one in the UI state. Focusing a row records its index, and
 * clicking it passes the option to the sleep-timer callback.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.miberix.miberix.domPlayerEnumLabel

internal class SidePanelSleepTimerItem(
    private val items: List<SeriesSleepTimerOption>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val sleepTimerOptions: List<SeriesSleepTimerOption>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSleepTimer: (SeriesSleepTimerOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
// index must be valid for items and panelFocusRequesters, or the lookups throw.
val item = items[index]
                    PanelChoiceRow(
                        title = item.label.domPlayerEnumLabel(),
                        subtitle = item.sleepTimerOptionSubtitle(uiState),
                        selected = item == uiState.sleepTimerOption,
                        focusRequester = panelFocusRequesters[index],
                        previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
                        nextFocusRequester = if (index == sleepTimerOptions.lastIndex) {
                        // With 3 options, index 2 gets Cancel, so moving past the last row is
                        // blocked.
                        FocusRequester.Cancel
                    } else {
                        panelFocusRequesters[index + 1]
                    },
                        enabled = true,
                        onFocus = remember(focusedPanelItemIndex, index) {
                            // Keyed on the state and index, so the same action object is reused
                            // across recompositions until either changes.
                            PanelFocusAction(index, focusedPanelItemIndex)
                        },
                        onClick = remember(onSleepTimer, item) { SleepTimerAction(onSleepTimer, item) },
                    )
    }
}
