/*
 * Sets the series search phase from index usage: building the actor catalog index maps to
 * BUILDING_INDEX, and reusing it maps to SEARCHING_INDEX.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

fun applySeriesSearchPhase(
    usage: ActorCatalogIndexUsage,
    actorSeriesSearchPhase: MutableState<ActorCatalogSearchPhase>,
) {
    actorSeriesSearchPhase.value =
        when (usage) {
            ActorCatalogIndexUsage.BUILDING -> ActorCatalogSearchPhase.BUILDING_INDEX
            ActorCatalogIndexUsage.REUSING -> ActorCatalogSearchPhase.SEARCHING_INDEX
        }
}
