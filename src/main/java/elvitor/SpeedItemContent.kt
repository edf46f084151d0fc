package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerText

/**
 * Renders one playback speed row. Focus goes up to closeFocusRequester from the first row and is
 * cancelled below the last row.
 */
class SpeedItemContent(
    private val items: List<Float>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val speeds: List<Float>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onSpeed: (Float) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("FunctionName")
    override fun invoke(itemsScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var effectiveChanged = changed
        if ((effectiveChanged and 0x0006) == 0) {
            val changedScope = if (composer.changed(itemsScope)) 0x0004 else 0x0002
            effectiveChanged = effectiveChanged or changedScope
        }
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
            val speed = items[index]
            composer.startReplaceGroup(1632579385)
        val speedLabel = formatSpeed(speed)
        // Exact float comparison: only 1f gets the "Normale" label. Each branch has its own
        // replace group, so switching branches never reuses the other's slots.
        val speedDescription = if (speed == 1f) {
            composer.startReplaceGroup(1632695634)
            val label = domPlayerEnumLabel("Normale", composer, 6)
            composer.endReplaceGroup()
            label
        } else {
            composer.startReplaceGroup(1632802057)
            val label = domPlayerText(DomPlayerTextKey.CUSTOM, composer, 6)
            composer.endReplaceGroup()
            label
        }
            // The index status is held in bits 0x30. A value of 32 (0x20) already marks it
            // changed, so the lambda is rebuilt without asking the composer.
            val onFocus: () -> Unit = composer.cache(
                composer.changed(focusedPanelItemIndex) or
                    ((((effectiveChanged and 0x0070) xor 0x0030) > 32 && composer.changed(index)) ||
                        (effectiveChanged and 0x0030) == 32)
            ) { { focusedPanelItemIndex.intValue = index } }
            // Rebuilt when the callback or the speed at this row changes.
            val onClick: () -> Unit = composer.cache(
                composer.changed(onSpeed) or composer.changed(speed)
            ) { { onSpeed(speed) } }
            // Selection uses exact float equality with uiState.playbackSpeed.
            PanelChoiceRow(
                title = speedLabel,
                value = speedDescription,
                selected = speed == uiState.playbackSpeed,
                focusRequester = panelFocusRequesters[index],
                previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
                nextFocusRequester = if (index == speeds.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
                isClickable = true,
                onFocus = onFocus,
                onClick = onClick,
                composer = composer,
                changed = 0x180000
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
