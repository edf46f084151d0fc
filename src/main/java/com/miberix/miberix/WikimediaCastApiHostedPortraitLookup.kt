/*
 * Calls the supplied portrait lookup for one actor while holding a shared semaphore permit,
 * pairing its result with the actor's name.
 */
package com.miberix.miberix

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun lookupHostedPortrait(
    lookupSemaphore: Semaphore,
    actorName: String,
    lookupPortrait: suspend (String) -> WikimediaCastApi.HostedPortraitLookupResult,
): Pair<String, WikimediaCastApi.HostedPortraitLookupResult> {
    lookupSemaphore.withPermit {
        return actorName to lookupPortrait(actorName)
    }
}
