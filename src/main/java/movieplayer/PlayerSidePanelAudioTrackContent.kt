package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.localizedPresentation

// Item content of the audio track list in the player side panel.
class PlayerSidePanelAudioTrackContent(
    private val items: List<VodTrackInfo>,
    private val uiState: VodPlayerState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val focusedPanelItemIndex: MutableIntState,
    private val onAudioTrack: (VodTrackInfo) -> Unit
) {
    /**
     * Renders one audio track row.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        val title = track.localizedPresentation(false).title
        val subtitle = track.localizedPresentation(false).details
        // The match is on id or on the track's own flag, so two rows show as selected when they
        // point at different tracks.
        val selected = track.id == uiState.selectedAudioTrackId || track.isSelected

        // Rebuilt when the focused-index state or the index changes.
        val onFocused = remember(focusedPanelItemIndex, index) {
            PlayerSidePanelFocusAudioTrack(
                index = index,
                focusedPanelItemIndex = focusedPanelItemIndex
            )
        }
        // Keyed on the track, so a new track object with equal content still rebuilds the click
        // action.
        val onClick = remember(onAudioTrack, track) {
            PlayerSidePanelAudioTrackAction(
                onAudioTrack = onAudioTrack,
                track = track
            )
        }

        // Up from the first row goes to the close button. Down from the last entry of
        // uiState.audioTracks is cancelled, so focus stays in the panel.
        PanelChoiceRow(
            title = title,
            subtitle = subtitle,
            selected = selected,
            focusRequester = panelFocusRequesters[index],
            upFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
            downFocusRequester = if (index == uiState.audioTracks.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
            true,
            onFocused = onFocused,
            onClick = onClick
        )
    }
}
