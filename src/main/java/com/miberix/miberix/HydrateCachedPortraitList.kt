/*
 * Fills blank cast portraits from the in-memory portrait cache alone, leaving a member unchanged
 * when it has no cached portrait or the entry is too old.
 */
package com.miberix.miberix

import android.content.Context

internal suspend fun hydrateCachedPortraitList(
    cast: List<CastMember>,
    context: Context
): List<CastMember> {
    if (cast.isEmpty()) return cast
    WikimediaCastApi.ensureCacheLoaded(context.applicationContext)
    // Taken once so every member is judged against the same instant.
    val now = System.currentTimeMillis()
    return cast.map { member ->
        if (member.imageUrl.isNotBlank()) return@map member
        // Cached portraits are used for up to 30 days.
        val cached = WikimediaCastApi
            .portraitCache[WikimediaCastApi.personCacheKey(member.realName)]
            ?.takeIf { it.portrait != null && now - it.cachedAtMillis < 2592000000L }
            ?.portrait
        if (cached != null) member.copy(imageUrl = cached.imageUrl) else member
    }
}
