/*
 * Renders one subtitle-track row as a PanelChoiceRow inside a shared focus list where slot 0 comes
 * before all track rows. A track at index i owns slot i + 1, goes up to slot i and goes down to
 * slot i + 2. The exception is the slot at subtitleTrackChoicesCount - 1, which jumps down to
 * firstStyleIndex instead. Selection compares the track id with uiState.selectedSubtitleTrackId,
 * and focus records the slot, not the item index.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.miberix.miberix.localizedPresentation

class TrackPanelItem(
    private val items: List<VodTrackInfo>,
    private val uiState: VodPlayerState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val subtitleTrackChoicesCount: Int,
    private val firstStyleIndex: Int,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSubtitleTrack: (VodTrackInfo) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Track rows sit one slot further down in the panel's focus order.
        val focusIndex = index + 1
        PanelChoiceRow(
            title = item.localizedPresentation(true).title,
            subtitle = item.localizedPresentation(true).details,
            selected = item.id == uiState.selectedSubtitleTrackId,
            focusRequester = panelFocusRequesters[focusIndex],
            upFocusRequester = panelFocusRequesters[index],
            downFocusRequester = if (focusIndex == subtitleTrackChoicesCount - 1) {
                // With subtitleTrackChoicesCount 4, track 2 holds slot 3, so it jumps here.
                panelFocusRequesters[firstStyleIndex]
            } else {
                panelFocusRequesters[index + 2]
            },
            enabled = true,
            onFocused = remember(focusedPanelItemIndex, focusIndex) {
                { focusedPanelItemIndex.intValue = focusIndex }
            },
            onClick = remember(onSubtitleTrack, item) {
                { onSubtitleTrack(item) }
            },
        )
    }
}
