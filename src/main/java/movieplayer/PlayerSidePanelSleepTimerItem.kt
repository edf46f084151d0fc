/*
 * Renders one sleep-timer row of a lazy panel list from the option at index i, marked selected
 * when it equals the option held in uiState. Focus links chain the rows: the first row goes up to
 * the close button, other rows point to their neighbours, and down from the last index of
 * sleepTimerOptions is cancelled.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.miberix.miberix.domPlayerEnumLabel

class PlayerSidePanelSleepTimerItem(
    private val items: List<VodSleepTimerOption>,
    private val uiState: VodPlayerState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val sleepTimerOptions: List<VodSleepTimerOption>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSleepTimer: (VodSleepTimerOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val option = items[i]
        // panelFocusRequesters needs an entry for i, and also for i + 1 unless i is the last index
        // of sleepTimerOptions. Both callbacks are remembered against their keys, so recomposition
        // reuses them.
        PanelChoiceRow(
            title = domPlayerEnumLabel(option.label),
            subtitle = sleepTimerOptionSubtitle(option, uiState),
            selected = option == uiState.sleepTimerOption,
            focusRequester = panelFocusRequesters[i],
            upFocusRequester = if (i == 0) closeFocusRequester else panelFocusRequesters[i - 1],
            downFocusRequester = if (i == sleepTimerOptions.lastIndex) FocusRequester.Cancel else panelFocusRequesters[i + 1],
            true,
            onFocused = remember(focusedPanelItemIndex, i) { { focusedPanelItemIndex.intValue = i } },
            onClick = remember(onSleepTimer, option) { { onSleepTimer(option) } },
        )
    }
}
