package com.miberix.miberix

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

// Looks up every actor concurrently, bounded by the semaphore; results that are null or time out are skipped.
internal suspend fun <T> resolveHostedPortraitBatch(
    actorNames: List<String>,
    maxConcurrentLookups: Int,
    lookupTimeoutMillis: Long?,
    lookupSemaphore: Semaphore = Semaphore(maxConcurrentLookups),
    lookupPortrait: suspend (String) -> T?,
    onResult: suspend (String, T) -> Unit,
): Unit = coroutineScope {
    // A throwing lookup or onResult cancels the other lookups and propagates. An empty list
    // returns at once.
    actorNames.map { actorName ->
        async {
            lookupSemaphore.withPermit {
                val portrait = if (lookupTimeoutMillis == null) {
                    lookupPortrait(actorName)
                } else {
                    // A timeout yields null, so a slow lookup is skipped like a missing portrait;
                    // onResult itself is not timed.
                    withTimeoutOrNull(lookupTimeoutMillis) { lookupPortrait(actorName) }
                }
                portrait?.let { onResult(actorName, it) }
            }
        }
    }.awaitAll()
}

// The compare-and-remove prevents remove(key) from deleting a concurrently
// confirmed replacement portrait.
internal fun <T : Any> retainConfirmedHostedPortraits(
    cache: ConcurrentHashMap<String, T>,
    hasPortrait: (T) -> Boolean,
) {
    // Removing while iterating is allowed on ConcurrentHashMap; iteration is weakly consistent.
    cache.forEach { (key, value) ->
        if (!hasPortrait(value)) cache.remove(key, value)
    }
}
