/*
 * Fills in missing cast portraits by searching person ids for each blank-image member's real name,
 * then copying a TMDB cast portrait only when those ids point to exactly one person there. Lookups
 * for distinct normalized names run in parallel coroutines, limited by a semaphore and a
 * per-search timeout. Non-empty results are cached in a map kept across calls. Each change
 * replaces the whole list under a mutex and is reported through onProgress before the final list
 * is returned.
 */
package com.miberix.miberix

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal class TmdbPortraitAliasResolver(
    maxConcurrentLookups: Int = 2,
    private val lookupTimeoutMillis: Long = 10_000L,
) {
    private val lookupSemaphore = Semaphore(maxConcurrentLookups)
    /**
     * Only non-empty id sets are stored, so failed, timed-out or empty searches are retried on a
     * later call.
     */
    private val successfulSearches = ConcurrentHashMap<String, Set<Int>>()

    suspend fun enrich(
        cast: List<CastMember>,
        tmdbCast: List<TmdbSeriesApi.TmdbCastPortrait>,
        searchPersonIds: suspend (String) -> Set<Int>,
        onProgress: (List<CastMember>) -> Unit = {},
    ): List<CastMember> = coroutineScope {
        // With no usable portrait in tmdbCast no lookup could succeed, so the input list comes
        // back unchanged.
        if (tmdbCast.none { it.personId > 0 && !it.imageUrl.isNullOrBlank() }) return@coroutineScope cast

        val missing = cast.filter { it.imageUrl.isBlank() }
        val names = missing
            .map { it.realName.trim() }
            .filter { it.isNotBlank() }
            .distinctBy(TmdbSeriesApi::normalizeForLookup)
        var resolvedCast = cast
        val mutex = Mutex()
        names.map { name ->
            launch {
                val normalizedName = TmdbSeriesApi.normalizeForLookup(name)
                if (normalizedName.isBlank()) return@launch
                val ids = successfulSearches[normalizedName] ?: lookupSemaphore.withPermit {
                    // The cache is checked again inside the permit because another coroutine may
                    // have filled it while this one waited.
                    successfulSearches[normalizedName] ?: try {
                        withTimeoutOrNull(lookupTimeoutMillis) { searchPersonIds(name) }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the scope still cancels; other exceptions,
                        // like a timeout, count as no result.
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                        ?.filter { it > 0 }
                        ?.toSet()
                        ?.also { found -> if (found.isNotEmpty()) successfulSearches[normalizedName] = found }
                } ?: return@launch
                val photo = verifiedPortrait(ids, tmdbCast) ?: return@launch
                mutex.withLock {
                    val updated = resolvedCast.map { member ->
                        if (member.imageUrl.isBlank() && TmdbSeriesApi.normalizeForLookup(member.realName) == normalizedName) {
                            member.copy(imageUrl = photo)
                        } else {
                            member
                        }
                    }
                    if (updated != resolvedCast) {
                        resolvedCast = updated
                        onProgress(updated)
                    }
                }
            }
        }.joinAll()
        resolvedCast
    }

    // Only answers when exactly one TMDB person in the cast matches the looked-up ids.
    internal fun verifiedPortrait(
        personIds: Set<Int>,
        tmdbCast: List<TmdbSeriesApi.TmdbCastPortrait>,
    ): String? {
        val matches = tmdbCast
            .map { portrait -> portrait.personId }
            .filter { personId -> personId > 0 && personId in personIds }
            .distinct()
        // Ids {5, 9} both in the cast give two matches and no portrait; ids {5, 42} with only 5
        // present give the first non-blank image for 5.
        if (matches.size != 1) return null
        return tmdbCast.firstOrNull { portrait ->
            portrait.personId == matches[0] && !portrait.imageUrl.isNullOrBlank()
        }?.imageUrl
    }
}
