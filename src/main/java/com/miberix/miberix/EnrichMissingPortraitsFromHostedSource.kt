/*
 * Fills blank cast portraits from one hosted source. The list comes back unchanged when it is
 * empty, when nothing is missing, or when the lookup throws. Missing names are resolved in one
 * batch through the shared cache and the caller's lookup function. Each blank member is then
 * matched by its person cache key, and members that already have an image are never overwritten.
 */
package com.miberix.miberix

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal suspend fun enrichMissingPortraitsFromHostedSource(
    cast: List<CastMember>,
    portraitCache: ConcurrentHashMap<String, WikimediaCastApi.HostedPortraitCacheEntry>,
    sourceLabel: String,
    lookupPortrait: suspend (String) -> WikimediaCastApi.HostedPortraitLookupResult
): List<CastMember> {
    if (cast.isEmpty()) return cast

    return try {
        val missingNames = WikimediaCastApi.missingActorNames(cast)
        if (missingNames.isEmpty()) {
            cast
        } else {
            val hostedPortraits = WikimediaCastApi.resolveHostedPortraits(
                missingNames,
                portraitCache,
                sourceLabel,
                lookupPortrait
            )

            cast.map { member ->
                if (member.imageUrl.isBlank()) {
                    // A name with no hosted hit gives null, and a blank hit is skipped too, so
                    // that member keeps its blank URL.
                    val imageUrl = hostedPortraits[WikimediaCastApi.personCacheKey(member.realName)]
                    if (!imageUrl.isNullOrBlank()) member.copy(imageUrl = imageUrl) else member
                } else {
                    member
                }
            }
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
        throw error
    } catch (error: Exception) {
        Log.w("DF_WIKIMEDIA_CAST", "$sourceLabel portrait lookup failed; other portrait sources remain available.", error)
        cast
    }
}
