/*
 * Runs one actor's entity lookup while holding a shared semaphore permit, returning the result
 * paired with the actor's name.
 */
package com.miberix.miberix

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun lookupActorEntity(
    lookupSemaphore: Semaphore,
    actorName: String,
): Pair<String, WikimediaCastApi.EntityLookupResult> {
    lookupSemaphore.withPermit {
        return actorName to WikimediaCastApi.findBestActorEntityId(actorName)
    }
}
