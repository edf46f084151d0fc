/*
 * Builds one row of the side panel's options list from a row index. The title comes from items,
 * while the value line is picked by position from the current VodPlayerState, so each index stands
 * for a fixed option. Focus and click handlers are remembered per row, and the focus handler
 * shares the focusedPanelItemIndex state with the rest of the panel. PanelChoiceRow then links the
 * row to its neighbours for up and down focus, and downward movement stops at the last index of
 * moreOptions.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.DomAppLanguage
import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.DomVodTextKey
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerLabel
import com.miberix.miberix.domPlayerText
import com.miberix.miberix.domVodText
import com.miberix.miberix.domVodValue
import com.miberix.miberix.localizedPresentation

// Item content of the "more options" list in the player side panel; the title comes from the item,
// the value line from the current player state.
class PlayerSidePanelOptionContent(
    private val items: List<String>,
    private val uiState: VodPlayerState,
    private val language: DomAppLanguage,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val moreOptions: List<String>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onMoreOptionActivated: (Int) -> Unit,
    private val onOpenPanel: (VodPlayerPanel) -> Unit,
    private val onTogglePlaybackOptimization: () -> Unit,
    private val onToggleLock: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Options open secondary panels or toggle immediate playback behavior.
        // Throws if index is outside items. panelFocusRequesters must be at least as long, because
        // the same index is used there.
        val title = items[index]
        // Only index 4 sets this flag, so that row alone can show as selected.
        var shouldToggle = false
        val value = when (index) {
            // Picks the first track whose id matches selectedAudioTrackId or whose isSelected flag
            // is set. If no track matches, the default-track text is shown.
            0 -> uiState.audioTracks.firstOrNull { track -> track.id == uiState.selectedAudioTrackId || track.isSelected }
                ?.localizedPresentation(language, false)?.title
                ?: domPlayerText(DomPlayerTextKey.DEFAULT_TRACK)
            // A title is shown only when subtitles are enabled and an id is chosen. An id that
            // matches no track also falls back to the disabled label.
            1 -> if (!uiState.subtitlesDisabled && uiState.selectedSubtitleTrackId != null) {
                uiState.subtitleTracks.firstOrNull { track -> track.id == uiState.selectedSubtitleTrackId }
                    ?.localizedPresentation(language, true)?.title
                    ?: domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9s")
            } else {
                domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9s")
            }
            // The speed goes through formatSpeed before it is wrapped in the current-value text.
            2 -> domVodValue(DomVodTextKey.CURRENT_VALUE, formatSpeed(uiState.playbackSpeed))
            3 -> domPlayerEnumLabel(uiState.aspectRatioMode.label)
            4 -> {
                shouldToggle = true
                if (uiState.playbackOptimizationEnabled) {
                    domVodText(DomVodTextKey.OPTIMIZATION_HINT)
                } else {
                    domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9e")
                }
            }
            5 -> domVodText(DomVodTextKey.LOCK_HINT)
            // The whole state is passed, so the timer text comes from its fields.
            6 -> sleepTimerStatusText(uiState)
            else -> domVodText(DomVodTextKey.TECHNICAL_HINT)
        }
        // For example, row 4 with optimization enabled gives true, and any other row gives false.
        val selected = shouldToggle && uiState.playbackOptimizationEnabled

        val onFocused = remember(focusedPanelItemIndex, index) {
            PlayerSidePanelFocusMoreOption(
                index = index,
                focusedPanelItemIndex = focusedPanelItemIndex
            )
        }
        // Every callback is a key, so replacing one rebuilds the action rather than keeping a
        // stale lambda.
        val onClick = remember(onMoreOptionActivated, index, onOpenPanel, onTogglePlaybackOptimization, onToggleLock) {
            PlayerSidePanelMoreOptionAction(
                onMoreOptionActivated = onMoreOptionActivated,
                index = index,
                onOpenPanel = onOpenPanel,
                onTogglePlaybackOptimization = onTogglePlaybackOptimization,
                onToggleLock = onToggleLock
            )
        }

        // Up from row 0 goes to the close control, and down from the last row is cancelled so
        // focus stays put.
        PanelChoiceRow(
            title = title,
            subtitle = value,
            selected = selected,
            focusRequester = panelFocusRequesters[index],
            upFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
            downFocusRequester = if (index == moreOptions.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
            true,
            onFocused = onFocused,
            onClick = onClick
        )
    }
}
