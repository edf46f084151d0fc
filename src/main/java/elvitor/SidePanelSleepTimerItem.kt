package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.miberix.miberix.domPlayerEnumLabel

/**
 * Renders one sleep-timer row of the side panel and links it into the panel's up/down focus chain.
 */
private class SidePanelSleepTimerItem(
    private val items: List<SeriesSleepTimerOption>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val sleepTimerOptions: List<SeriesSleepTimerOption>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSleepTimer: (SeriesSleepTimerOption) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
val item = items[index]
                    PanelChoiceRow(
                        title = item.label.domPlayerEnumLabel(),
                        supportingText = item.sleepTimerOptionSubtitle(uiState),
                        selected = item == uiState.sleepTimerOption,
                        focusRequester = panelFocusRequesters[index],
                        upFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
                        downFocusRequester = if (index == sleepTimerOptions.lastIndex) {
                        FocusRequester.Cancel
                    } else {
                        panelFocusRequesters[index + 1]
                    },
                        focusNavigationEnabled = true,
                        onFocusChanged = remember(focusedPanelItemIndex, index) {
                            PanelFocusAction(index, focusedPanelItemIndex)
                        },
                        onClick = remember(onSleepTimer, item) { SleepTimerAction(onSleepTimer, item) },
                    )
    }
}
