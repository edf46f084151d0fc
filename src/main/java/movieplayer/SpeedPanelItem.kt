/*
 * Renders one row of a playback-speed choice list as a PanelChoiceRow for a given index. The speed
 * is read from items, shown through formatSpeed, and marked selected only when it exactly equals
 * uiState.playbackSpeed as a Float. Focus links run through panelFocusRequesters by index: the
 * close requester sits above the first row, and the last index of speeds ends the chain. Focus and
 * clicks feed focusedPanelItemIndex and onSpeed.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerText

class SpeedPanelItem(
    private val items: List<Float>,
    private val uiState: VodPlayerState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val speeds: List<Float>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSpeed: (Float) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val speed = items[index]
        // Only a speed of exactly 1f gets the fixed enum label as its subtitle, while 1.5f, for
        // example, gets the CUSTOM text.
        PanelChoiceRow(
            title = formatSpeed(speed),
            subtitle = if (speed == 1f) domPlayerEnumLabel("Normale") else domPlayerText(DomPlayerTextKey.CUSTOM),
            selected = speed == uiState.playbackSpeed,
            focusRequester = panelFocusRequesters[index],
            upFocusRequester = if (index == 0) {
                closeFocusRequester
            } else {
                panelFocusRequesters[index - 1]
            },
            downFocusRequester = if (index == speeds.lastIndex) {
                FocusRequester.Cancel
            } else {
                panelFocusRequesters[index + 1]
            },
            enabled = true,
            onFocused = remember(focusedPanelItemIndex, index) {
                { focusedPanelItemIndex.intValue = index }
            },
            onClick = remember(onSpeed, speed) {
                { onSpeed(speed) }
            },
        )
    }
}
