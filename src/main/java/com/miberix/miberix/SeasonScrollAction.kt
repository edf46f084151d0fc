/*
 * Scrolls the season menu's list to one season when invoked. animateScrollToItem is launched in
 * the given coroutine scope, so the caller does not suspend.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SeasonScrollAction(
    private val seasonMenuScrollScope: CoroutineScope,
    private val listState: LazyListState,
    private val seasonIndex: Int
) : () -> Unit {
    override fun invoke() {
        seasonMenuScrollScope.launch {
            // A failed or interrupted scroll animation is ignored.
            runCatching { listState.animateScrollToItem(seasonIndex) }
        }
    }
}
