/*
 * Renders one subtitle-track row in a panel whose focus requesters are offset by one: requester 0
 * belongs to an entry before the tracks, so the track at index i uses requester i + 1. Backward
 * focus goes to requester i, the row above. Forward focus goes to requester i + 2, except on the
 * last choice, which jumps to the requester at firstStyleIndex.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.localizedPresentation

class SubtitleTrackItemContent(
    private val items: List<SeriesTrackInfo>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val subtitleTrackChoicesCount: Int,
    private val firstStyleIndex: Int,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSubtitleTrack: (SeriesTrackInfo) -> Unit
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val track = items[index]
        // The first panel entry precedes the subtitle tracks.
        val trackIndex = index + 1
        val presentation = track.localizedPresentation(true)
        // Selection compares track ids rather than whole track objects.
        val selected = track.id == uiState.selectedSubtitleTrackId
        // Remembered so the row keeps one callback instance. It is rebuilt only when the state
        // holder or trackIndex changes.
        val onFocus: () -> Unit = remember(focusedPanelItemIndex, trackIndex) { FocusSubtitleTrackItem(trackIndex, focusedPanelItemIndex) }
        val onClick: () -> Unit = remember(onSubtitleTrack, track) { SelectSubtitleTrack(onSubtitleTrack, track) }
        PanelChoiceRow(
            title = presentation.title,
            subtitle = presentation.details,
            selected = selected,
            focusRequester = panelFocusRequesters[trackIndex],
            previousFocusRequester = panelFocusRequesters[index],
            nextFocusRequester = if (trackIndex == subtitleTrackChoicesCount - 1) panelFocusRequesters[firstStyleIndex] else panelFocusRequesters[index + 2],
            enabled = true,
            onFocus = onFocus,
            onClick = onClick
        )
    }
}
