/*
 * Handles down and up key presses for a panel list by moving focus one item through
 * requestPanelItemFocus, using the index one past or before the shared focusedPanelItemIndex.
 * Going up from the first item, or from a negative index, sends focus to the close button. Both
 * directions report the event as consumed even at the ends of the list, so it is not passed on.
 * Other keys return false.
 */
package movieplayer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class PanelListNavigationHandler(
    private val panelItemCount: Int,
    private val focusedPanelItemIndex: MutableIntState,
    private val panelFocusRequesters: List<FocusRequester>,
    private val panelNavigationScope: CoroutineScope,
    private val panel: VodPlayerPanel,
    private val subtitleTrackChoicesCount: Int,
    private val panelListState: LazyListState,
    private val closeFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so only the initial key-down moves focus.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                // At the last index the key is still consumed and focus stays put. For example,
                // with 5 items and index 4, the check 4 < 4 fails.
                if (focusedPanelItemIndex.intValue < panelItemCount - 1) {
                    requestPanelItemFocus(
                        itemCount = panelItemCount,
                        panelFocusRequesters = panelFocusRequesters,
                        panelNavigationScope = panelNavigationScope,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        panel = panel,
                        subtitleTrackChoicesCount = subtitleTrackChoicesCount,
                        listState = panelListState,
                        targetIndex = focusedPanelItemIndex.intValue + 1,
                    )
                }
                true
            }
            Key.DirectionUp -> {
                // From the first item, focus moves up to the close button.
                if (focusedPanelItemIndex.intValue <= 0) {
                    // Any exception from requestFocus is swallowed, and the key is still reported
                    // as handled.
                    runCatching { closeFocusRequester.requestFocus() }
                } else {
                    requestPanelItemFocus(
                        itemCount = panelItemCount,
                        panelFocusRequesters = panelFocusRequesters,
                        panelNavigationScope = panelNavigationScope,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        panel = panel,
                        subtitleTrackChoicesCount = subtitleTrackChoicesCount,
                        listState = panelListState,
                        targetIndex = focusedPanelItemIndex.intValue - 1,
                    )
                }
                true
            }
            else -> false
        }
    }
}
