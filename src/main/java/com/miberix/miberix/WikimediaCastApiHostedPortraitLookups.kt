/*
 * Starts an async hosted-portrait lookup per name using the caller's lookup function, then awaits
 * all, keeping input order; the shared semaphore limits how many run concurrently.
 */
package com.miberix.miberix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.resolveHostedPortraits(
    namesToResolve: List<String>,
    lookupSemaphore: Semaphore,
    lookupPortrait: suspend (String) -> WikimediaCastApi.HostedPortraitLookupResult,
): List<Pair<String, WikimediaCastApi.HostedPortraitLookupResult>> =
    namesToResolve.map { actorName ->
        async {
            lookupHostedPortrait(lookupSemaphore, actorName, lookupPortrait)
        }
    }.awaitAll()
