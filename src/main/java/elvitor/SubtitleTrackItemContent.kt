package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.localizedPresentation

/**
 * Renders one subtitle track row. Panel slot 0 sits before the tracks, so the track at list index
 * i uses focus requester i + 1.
 */
class SubtitleTrackItemContent(
    private val items: List<SeriesTrackInfo>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val subtitleTrackChoicesCount: Int,
    private val firstStyleIndex: Int,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSubtitleTrack: (SeriesTrackInfo) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("FunctionName")
    override fun invoke(itemsScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var effectiveChanged = changed
        // When the caller passed no status for the scope, compare it here and record 0x4 if it
        // changed or 0x2 if it did not.
        if ((effectiveChanged and 0x0006) == 0) {
            val changedScope = if (composer.changed(itemsScope)) 0x0004 else 0x0002
            effectiveChanged = effectiveChanged or changedScope
        }
        // The same applies to the index: 0x20 if it changed, 0x10 if not.
        if ((effectiveChanged and 0x0030) == 0) {
            effectiveChanged = effectiveChanged or if (composer.changed(index)) 0x0020 else 0x0010
        }
        // Skips the item when neither the scope nor the index changed.
        if (composer.shouldExecute((effectiveChanged and 0x0093) != 0x0092, effectiveChanged and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    effectiveChanged,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // Throws if index is not below items.size.
            val track = items[index]
            composer.startReplaceGroup(1788960085)
        // The first panel entry precedes the subtitle tracks.
        val trackIndex = index + 1
        val text = localizedPresentation(
                    item = track,
                    keepAvailability = true,
                    composer = composer,
                    changed = 48
                )
        val detailsText = localizedPresentation(
                    item = track,
                    keepAvailability = true,
                    composer = composer,
                    changed = 48
                )
        val selected = track.id == uiState.selectedSubtitleTrackId
            // Cached so the row keeps one lambda instance. It is rebuilt only when the state
            // holder or trackIndex changes.
            val onFocus: () -> Unit = composer.cache(
                composer.changed(focusedPanelItemIndex) or composer.changed(trackIndex)
            ) { { focusedPanelItemIndex.intValue = trackIndex } }
            val onClick: () -> Unit = composer.cache(
                composer.changed(onSubtitleTrack) or composer.changedInstance(track)
            ) { { onSubtitleTrack(track) } }
            // From the last track, focus jumps to firstStyleIndex. Otherwise it goes to index + 2,
            // the next track's slot. With subtitleTrackChoicesCount 4, trackIndex 3 goes to
            // firstStyleIndex.
            PanelChoiceRow(
                title = text.title,
                value = detailsText.details,
                selected = selected,
                focusRequester = panelFocusRequesters[trackIndex],
                previousFocusRequester = panelFocusRequesters[index],
                nextFocusRequester = if (trackIndex == subtitleTrackChoicesCount - 1) panelFocusRequesters[firstStyleIndex] else panelFocusRequesters[index + 2],
                isClickable = true,
                onFocus = onFocus,
                onClick = onClick,
                composer = composer,
                changed = 0x180000
            )
            // Must pair with the startReplaceGroup above on every executed path.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the slot table aligned when the row is skipped.
            composer.skipToGroupEnd()
        }
    }
}
