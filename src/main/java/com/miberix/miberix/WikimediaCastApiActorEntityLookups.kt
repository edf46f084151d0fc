/*
 * Launches an async entity lookup for every name, then awaits them all, returning pairs in input
 * order; the shared semaphore bounds concurrency.
 */
package com.miberix.miberix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.resolvePortraits(
    namesToResolve: List<String>,
    lookupSemaphore: Semaphore,
): List<Pair<String, WikimediaCastApi.EntityLookupResult>> =
    namesToResolve.map { actorName ->
        async {
            lookupActorEntity(lookupSemaphore, actorName)
        }
    }.awaitAll()
