package movieplayer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Renders one audio track row. It uses the same dirty-bit skip logic as the options list.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2039820996,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
            )
        }
        val track = items[index]
        composer.startReplaceGroup(874092652)
        sourceInformation(
            composer,
            "CN(index,track)*2939@101701L28,2940@101786L28,2958@102862L101,2961@103007L91,2938@101639L1489:DomVodPlayerScreen.kt#6lr0tr"
        )
        val title = localizedPresentation(track, false, composer, 48).title
        val subtitle = localizedPresentation(track, false, composer, 48).details
        // The match is on id or on the track's own flag, so two rows show as selected when they
        // point at different tracks.
        val selected = track.id == uiState.selectedAudioTrackId || track.isSelected

        sourceInformationMarkerStart(composer, 2106444267, "CC(remember):DomVodPlayerScreen.kt#9igjgp")
        // Rebuilt when the focused-index state changes or index is reported or compared as
        // changed.
        val focusChanged = composer.changed(focusedPanelItemIndex) or
            (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32)
        var onFocused = composer.rememberedValue()
        if (focusChanged || onFocused === Composer.Empty) {
            onFocused = AudioTrackFocusAction(
                index = index,
                focusedPanelItemIndex = focusedPanelItemIndex
            )
            composer.updateRememberedValue(onFocused)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 2106448897, "CC(remember):DomVodPlayerScreen.kt#9igjgp")
        // changedInstance compares the track by identity. A new track object with equal content
        // still rebuilds the click action.
        val clickChanged = composer.changed(onAudioTrack) or composer.changedInstance(track)
        var onClick = composer.rememberedValue()
        if (clickChanged || onClick === Composer.Empty) {
            onClick = AudioTrackSelectAction(
                onAudioTrack = onAudioTrack,
                track = track
            )
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)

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
            onFocused = onFocused as () -> Unit,
            onClick = onClick as () -> Unit,
            composer,
            1572864,
            0
        )
        // Closes the group opened right after the track lookup.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
