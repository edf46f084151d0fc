/*
 * Draws the audio track row at a given index as a PanelChoiceRow. The row is marked selected when
 * the track's id equals uiState.selectedAudioTrackId or the track reports isSelected. Focus links
 * up to the previous row, or to closeFocusRequester for the first row, and down to the next row.
 * Focus and click handlers are built inside remember, keyed on their inputs, so the same action
 * objects survive recomposition until those inputs change.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.localizedPresentation

class PanelAudioTrackItem(
    private val items: List<SeriesTrackInfo>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val focusedPanelItemIndex: MutableIntState,
    private val onAudioTrack: (SeriesTrackInfo) -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
                val track = items[index]
                val title = track.localizedPresentation(false).title
                val details = track.localizedPresentation(false).details
                // The last row, judged by uiState.audioTracks rather than by items, gets
                // FocusRequester.Cancel, so moving focus down stops there.
                PanelChoiceRow(
                    title = title,
                    subtitle = details,
                    selected = track.id == uiState.selectedAudioTrackId || track.isSelected,
                    focusRequester = panelFocusRequesters[index],
                    previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
                    nextFocusRequester = if (index == uiState.audioTracks.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
                    enabled = true,
                    onFocus = remember(focusedPanelItemIndex, index) { PanelFocusAction(index, focusedPanelItemIndex) },
                    onClick = remember(onAudioTrack, track) { PanelAudioTrackAction(onAudioTrack, track) }
                )
    }
}
