/*
 * Draws one entry of the more-options panel at a given index. The title comes from items, and the
 * subtitle is a live value read from uiState and picked by the entry's position. Only position 4
 * can appear selected, and only while playback optimization is on. Focus links to neighbouring
 * rows or the close button, with the last row judged by moreOptions. A click goes to
 * PanelMoreOptionAction along with the index and every callback.
 */
package elvitor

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

class PanelOptionItem(
    private val items: List<String>,
    private val uiState: ElviTorState,
    private val language: DomAppLanguage,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val moreOptions: List<String>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onMoreOptionActivated: (Int) -> Unit,
    private val onOpenPanel: (ElviTorPanel) -> Unit,
    private val onTogglePlaybackOptimization: () -> Unit,
    private val onToggleLock: () -> Unit
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
                val item = items[index]
                // Current value shown beneath each option, chosen by the option's position
                val value = when (index) {
                    // Audio shows the first track that matches the selected id or is flagged
                    // selected; with no match it shows the default-track text.
                    0 -> uiState.audioTracks.firstOrNull { it.id == uiState.selectedAudioTrackId || it.isSelected }?.localizedPresentation(language, false)?.title ?: domPlayerText(DomPlayerTextKey.DEFAULT_TRACK)
                    // Subtitles show the disabled label when turned off, when no id is selected,
                    // or when no track carries the selected id; titles pass true to
                    // localizedPresentation, where audio passes false.
                    1 -> if (uiState.subtitlesDisabled || uiState.selectedSubtitleTrackId == null) domPlayerLabel(DomPlayerTextKey.DISABLED, "Désactivés") else uiState.subtitleTracks.firstOrNull { it.id == uiState.selectedSubtitleTrackId }?.localizedPresentation(language, true)?.title ?: domPlayerLabel(DomPlayerTextKey.DISABLED, "Désactivés")
                    // Speed is run through formatSpeed and placed into the current-value text.
                    2 -> domVodValue(DomVodTextKey.CURRENT_VALUE, formatSpeed(uiState.playbackSpeed))
                    3 -> uiState.aspectRatioMode.label.domPlayerEnumLabel()
                    // Optimization shows its hint only while enabled, and the disabled label
                    // otherwise.
                    4 -> if (uiState.playbackOptimizationEnabled) domVodText(DomVodTextKey.OPTIMIZATION_HINT) else domPlayerLabel(DomPlayerTextKey.DISABLED, "Désactivée")
                    5 -> domVodText(DomVodTextKey.LOCK_HINT)
                    // Position 6 delegates to sleepTimerStatusText; any position from 7 upward
                    // falls through to the technical hint.
                    6 -> sleepTimerStatusText(uiState)
                    else -> domVodText(DomVodTextKey.TECHNICAL_HINT)
                }
                // For example, index 4 with optimization on gives true, while index 4 with it off,
                // or any other index, gives false.
                val checked = index == 4 && uiState.playbackOptimizationEnabled
                PanelChoiceRow(
                    title = item,
                    subtitle = value,
                    selected = checked,
                    focusRequester = panelFocusRequesters[index],
                    previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
                    nextFocusRequester = if (index == moreOptions.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
                    enabled = true,
                    onFocus = remember(focusedPanelItemIndex, index) { PanelFocusAction(index, focusedPanelItemIndex) },
                    onClick = remember(onMoreOptionActivated, index, onOpenPanel, onTogglePlaybackOptimization, onToggleLock) {
                        // The remember keys cover the index and all four callbacks, so a new
                        // action is built whenever any of them changes.
                        PanelMoreOptionAction(
                            onMoreOptionActivated = onMoreOptionActivated,
                            index = index,
                            onOpenPanel = onOpenPanel,
                            onTogglePlaybackOptimization = onTogglePlaybackOptimization,
                            onToggleLock = onToggleLock
                        )
                    }
                )
    }
}
