package elvitor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import com.miberix.miberix.domPlayerEnumLabel

/**
 * Renders one aspect-ratio row. Its focus chain matches the speed rows: close button above the
 * first row, cancelled below the last.
 */
class AspectRatioItemContent(
    private val items: List<SeriesAspectRatioMode>,
    private val uiState: ElviTorState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val closeFocusRequester: FocusRequester,
    private val displayModes: List<SeriesAspectRatioMode>,
    private val focusedPanelItemIndex: MutableIntState,
    private val onAspectRatio: (SeriesAspectRatioMode) -> Unit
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
            val mode = items[index]
            composer.startReplaceGroup(182035653)
            val title = domPlayerEnumLabel(mode.label, composer, 0)
            // Bits 0x30 carry the index status. A value of 32 means it changed, so the lambda is
            // rebuilt directly.
            val onFocus: () -> Unit = composer.cache(
                composer.changed(focusedPanelItemIndex) or
                    ((((effectiveChanged and 0x0070) xor 0x0030) > 32 && composer.changed(index)) ||
                        (effectiveChanged and 0x0030) == 32)
            ) { { focusedPanelItemIndex.intValue = index } }
            // Keyed on the ordinal, so the lambda is rebuilt only when a different mode occupies
            // this row or the callback changes.
            val onClick: () -> Unit = composer.cache(
                composer.changed(onAspectRatio) or composer.changed(mode.ordinal)
            ) { { onAspectRatio(mode) } }
        // The last row is found through displayModes. For lower rows, panelFocusRequesters needs
        // an entry at index + 1.
        PanelChoiceRow(
                title = title,
                value = "",
                selected = mode == uiState.aspectRatioMode,
                focusRequester = panelFocusRequesters[index],
                previousFocusRequester = if (index == 0) closeFocusRequester else panelFocusRequesters[index - 1],
                nextFocusRequester = if (index == displayModes.lastIndex) FocusRequester.Cancel else panelFocusRequesters[index + 1],
                isClickable = true,
                onFocus = onFocus,
                onClick = onClick,
                composer = composer,
                changed = 0x180030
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
