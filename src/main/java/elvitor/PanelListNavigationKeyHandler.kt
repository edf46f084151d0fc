/*
 * Handles down and up key presses for a side panel list by moving focus one item at a time through
 * requestPanelItemFocus with the target index. Pressing up on the first item sends focus to the
 * close control instead. Only key-down events for the two directions are consumed; all other keys
 * and event types return false so other handlers can see them.
 */
package elvitor

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class PanelListNavigationKeyHandler(
    private val panelItemCount: Int,
    private val focusedPanelItemIndex: MutableIntState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val panelNavigationScope: CoroutineScope,
    private val panel: ElviTorPanel,
    private val subtitleTrackChoicesCount: Int,
    private val panelListState: LazyListState,
    private val closeFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean =
        if (keyEvent.type == KeyEventType.KeyDown) {
            when (keyEvent.key) {
                Key.DirectionDown -> {
                    // With 4 items and index 3, down does nothing but still returns true, so focus
                    // cannot leave the bottom of the list.
                    if (focusedPanelItemIndex.intValue < panelItemCount - 1) {
                        requestPanelItemFocus(panelItemCount, panelFocusRequesters, panelNavigationScope, 
                        focusedPanelItemIndex,panel, subtitleTrackChoicesCount,panelListState,focusedPanelItemIndex.intValue + 1,)
                    }
                    true
                }
                Key.DirectionUp -> {
                    if (focusedPanelItemIndex.intValue <= 0) {
                        // Any exception from the focus request is swallowed, so the key is still
                        // reported as handled.
                        runCatching { closeFocusRequester.requestFocus() }
                    } else {
                        requestPanelItemFocus(panelItemCount, panelFocusRequesters, panelNavigationScope,
                        focusedPanelItemIndex, panel, subtitleTrackChoicesCount,panelListState,
                        focusedPanelItemIndex.intValue - 1,)
                    }
                    true
                }
                else -> false
            }
        } else {
            false
        }
}
