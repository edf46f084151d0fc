/*
 * Sets the search phase on the main dispatcher, and Main.immediate runs at once when the caller is
 * already on the main thread.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun publishSeriesSearchPhase(
    usage: ActorCatalogIndexUsage,
    actorSeriesSearchPhase: MutableState<ActorCatalogSearchPhase>,
) {
    withContext(Dispatchers.Main.immediate) {
        applySeriesSearchPhase(usage, actorSeriesSearchPhase)
    }
}
