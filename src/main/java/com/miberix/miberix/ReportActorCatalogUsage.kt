/*
 * Maps how the actor catalog index is being used to a search phase and publishes it to Compose
 * state on the main dispatcher.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportActorCatalogUsage(
    usage: ActorCatalogIndexUsage,
    actorMovieSearchPhase: MutableState<ActorCatalogSearchPhase>
) {
    // Main.immediate runs inline when the caller is already on the main thread, instead of
    // redispatching.
    withContext(Dispatchers.Main.immediate) {
        actorMovieSearchPhase.value =
            when (usage) {
                // Building the index and reusing it map to separate phases.
                ActorCatalogIndexUsage.BUILDING -> ActorCatalogSearchPhase.BUILDING_INDEX
                ActorCatalogIndexUsage.REUSING -> ActorCatalogSearchPhase.SEARCHING_INDEX
            }
    }
}
