/*
 * Scrolls the listing list one item up or down from its first visible index, launching each
 * animated scroll in the given scope. Only key down events for Up and Down are consumed; all other
 * events return false and pass on.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EpgListKeyHandler(
    private val scope: CoroutineScope,
    private val epgList: List<XtreamEpgListing>,
    private val listState: LazyListState,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            Key.DirectionUp -> {
                scope.launch {
                    // The index is read when the coroutine runs and is clamped at 0, so Up at the
                    // top scrolls to item 0 again.
                    val target = (listState.firstVisibleItemIndex - 1).coerceAtLeast(0)
                    listState.animateScrollToItem(target)
                }
                true
            }
            Key.DirectionDown -> {
                // Without this guard, lastIndex would be -1 on an empty list and the target would
                // be -1.
                if (epgList.isNotEmpty()) {
                    scope.launch {
                        // With 5 items and first visible index 4, the target stays 4.
                        val target = (listState.firstVisibleItemIndex + 1).coerceAtMost(epgList.lastIndex)
                        listState.animateScrollToItem(target)
                    }
                }
                true
            }
            else -> false
        }
    }
}
