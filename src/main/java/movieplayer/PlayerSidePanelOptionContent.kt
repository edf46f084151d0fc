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
    private val onOpenPanel: (PlayerSidePanelConfig) -> Unit,
    private val onTogglePlaybackOptimization: () -> Unit,
    private val onToggleLock: () -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * Renders one row of the options list. The index picks which player state fills the value
     * line, and any index above 6 shows the technical hint.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Options open secondary panels or toggle immediate playback behavior.
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // The low bits of changed report what the caller already knows about scope. When they are
        // zero, scope is compared here: 4 means changed, 2 means unchanged.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The same check for index, in bits 0x30: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when dirty masked by 0x93 equals 146, that is bits 2, 16 and
        // 0x80 set and bit 1 clear. Any other combination recomposes it.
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
        // Throws if index is outside items. panelFocusRequesters must be at least as long, because
        // the same index is used there.
        val title = items[index]
        composer.startReplaceGroup(477107280)
        sourceInformation(
            composer,
            "CN(index,title)*2890@99409L93,2893@99542L924,2870@98354L2138:DomVodPlayerScreen.kt#6lr0tr"
        )
        // Only index 4 sets this, so only the optimization row can ever show as selected.
        var shouldToggle = false
        // Each branch opens and closes its own group with a distinct key. When the index moves to
        // another branch, it gets fresh slots instead of reusing the slots of a different shape.
        val value = when (index) {
            0 -> {
                composer.startReplaceGroup(477050549)
                sourceInformation(composer, "")
                // The first track that matches the selected id or carries its own selected flag
                // wins. If none matches, the value falls back to the default-track text.
                val trackTitle = uiState.audioTracks.firstOrNull { track -> track.id == uiState.selectedAudioTrackId || track.isSelected }?.let { track -> localizedPresentation(track, language, false) }?.title
                val audioValue = if (trackTitle == null) {
                    composer.startReplaceGroup(1816515267)
                    sourceInformation(composer, "2836@96664L45")
                    val fallback = domPlayerText(DomPlayerTextKey.DEFAULT_TRACK, composer, 6)
                    composer.endReplaceGroup()
                    fallback
                } else {
                    composer.startReplaceGroup(1816504045)
                    composer.endReplaceGroup()
                    trackTitle
                }
                composer.endReplaceGroup()
                audioValue
            }
            1 -> {
                composer.startReplaceGroup(1816518565)
                sourceInformation(composer, "")
                // A disabled flag or a null selected id shows the disabled label. A selected id
                // that matches no subtitle track also falls back to that label.
                val subtitleValue = if (!uiState.subtitlesDisabled && uiState.selectedSubtitleTrackId != null) {
                    composer.startReplaceGroup(477782242)
                    sourceInformation(composer, "")
                    val trackTitle = uiState.subtitleTracks.firstOrNull { track -> track.id == uiState.selectedSubtitleTrackId }?.let { track -> localizedPresentation(track, language, true) }?.title
                    val selectedValue = if (trackTitle == null) {
                        composer.startReplaceGroup(1816540173)
                        sourceInformation(composer, "2850@97442L55")
                        val fallback = domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9s", composer, 54)
                        composer.endReplaceGroup()
                        fallback
                    } else {
                        composer.startReplaceGroup(1816528672)
                        composer.endReplaceGroup()
                        trackTitle
                    }
                    composer.endReplaceGroup()
                    selectedValue
                } else {
                    composer.startReplaceGroup(477646741)
                    sourceInformation(composer, "2842@96946L55")
                    val disabled = domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9s", composer, 54)
                    composer.endReplaceGroup()
                    disabled
                }
                composer.endReplaceGroup()
                subtitleValue
            }
            2 -> {
                composer.startReplaceGroup(1816544034)
                sourceInformation(composer, "2853@97562L76")
                val speedValue = domVodValue(DomVodTextKey.CURRENT_VALUE, formatSpeed(uiState.playbackSpeed), composer, 6)
                composer.endReplaceGroup()
                speedValue
            }
            3 -> {
                composer.startReplaceGroup(1816547559)
                sourceInformation(composer, "2855@97673L49")
                val aspectValue = domPlayerEnumLabel(uiState.aspectRatioMode.label, composer, 0)
                composer.endReplaceGroup()
                aspectValue
            }
            4 -> {
                shouldToggle = true
                composer.startReplaceGroup(1816550533)
                sourceInformation(composer, "")
                val optimizationValue = if (uiState.playbackOptimizationEnabled) {
                    composer.startReplaceGroup(478586785)
                    sourceInformation(composer, "2860@97894L43")
                    val hint = domVodText(DomVodTextKey.OPTIMIZATION_HINT, composer, 6)
                    composer.endReplaceGroup()
                    hint
                } else {
                    composer.startReplaceGroup(478699253)
                    sourceInformation(composer, "2862@98007L55")
                    // This passes a different fallback literal than the subtitle row, although the
                    // key is the same.
                    val disabled = domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9e", composer, 54)
                    composer.endReplaceGroup()
                    disabled
                }
                composer.endReplaceGroup()
                optimizationValue
            }
            5 -> {
                composer.startReplaceGroup(1816562073)
                sourceInformation(composer, "2865@98127L35")
                val lockValue = domVodText(DomVodTextKey.LOCK_HINT, composer, 6)
                composer.endReplaceGroup()
                lockValue
            }
            6 -> {
                composer.startReplaceGroup(1816564275)
                sourceInformation(composer, "2866@98196L29")
                val sleepValue = sleepTimerStatusText(uiState, composer, 0)
                composer.endReplaceGroup()
                sleepValue
            }
            else -> {
                composer.startReplaceGroup(1816566398)
                sourceInformation(composer, "2867@98262L40")
                val technicalValue = domVodText(DomVodTextKey.TECHNICAL_HINT, composer, 6)
                composer.endReplaceGroup()
                technicalValue
            }
        }
        val selected = shouldToggle && uiState.playbackOptimizationEnabled
        // Bit 0x40 makes this exceed 32, which forces a real comparison of index. For example,
        // dirty and 0x70 equal to 0x20 gives 16. That is not above 32, but the second test then
        // sees 32 and rebuilds anyway.
        val indexDirty = (dirty and 0x70) xor 0x30

        sourceInformationMarkerStart(composer, 1816603155, "CC(remember):DomVodPlayerScreen.kt#9igjgp")
        val focusChanged = composer.changed(focusedPanelItemIndex) or
            (indexDirty > 32 && composer.changed(index) || (dirty and 0x30) == 32)
        // Composer.Empty means nothing has been remembered yet, as on first composition.
        var onFocused = composer.rememberedValue()
        // The focus action captures index and the shared focused-index state, so a change to
        // either replaces it.
        if (focusChanged || onFocused === Composer.Empty) {
            onFocused = PanelItemFocusAction(
                targetIndex = index,
                focusedPanelItemIndex = focusedPanelItemIndex
            )
            composer.updateRememberedValue(onFocused)
        }
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, 1816608242, "CC(remember):DomVodPlayerScreen.kt#9igjgp")
        // The click action captures index and all four callbacks. A change to any of them rebuilds
        // it, so a stale callback is never invoked.
        val clickChanged = composer.changed(onMoreOptionActivated) or
            (indexDirty > 32 && composer.changed(index) || (dirty and 0x30) == 32) or
            composer.changed(onOpenPanel) or
            composer.changed(onTogglePlaybackOptimization) or
            composer.changed(onToggleLock)
        var onClick = composer.rememberedValue()
        if (clickChanged || onClick === Composer.Empty) {
            onClick = PanelItemActivateAction(
                onMoreOptionActivated = onMoreOptionActivated,
                targetIndex = index,
                onOpenPanel = onOpenPanel,
                onTogglePlaybackOptimization = onTogglePlaybackOptimization,
                onToggleLock = onToggleLock
            )
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)

        // Focus moves up from the first row to the close button. Down from the last entry of
        // moreOptions is cancelled, so focus stays in the panel.
        PanelChoiceRow(
            title = title,
            subtitle = value,
            selected = selected,
            focusRequester = panelFocusRequesters[index],
            upFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
            downFocusRequester = if (index == moreOptions.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
            true,
            onFocused = onFocused as () -> Unit,
            onClick = onClick as () -> Unit,
            composer,
            1572864,
            0
        )
        // Closes the group opened before the value switch. This pairing must hold on every branch.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
