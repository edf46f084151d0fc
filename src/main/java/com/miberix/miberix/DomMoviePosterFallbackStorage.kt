/*
 * Keeps per-key poster lookup results in private SharedPreferences: a found URL goes under one key
 * prefix, and a failed lookup goes under another as a timestamp that blocks retries for thirty
 * minutes. Storing a URL also clears that key's failure record, so a later success lifts the block
 * at once.
 */
package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences

internal object DomMoviePosterFallbackStorage {
    private const val PREFS_NAME = "dom_movie_poster_fallback_v1"
    private const val URL_PREFIX = "url_"
    private const val NEGATIVE_PREFIX = "negative_"
    private const val NEGATIVE_CACHE_TTL_MS = 30L * 60L * 1000L

    fun resolvedUrl(context: Context, storageKey: String): String? =
        preferences(context).getString(URL_PREFIX + storageKey, null).toUsableDomImageUrl()

    // A failed lookup blocks new lookups for the same key until the TTL has passed.
    fun lookupAllowed(
        context: Context,
        storageKey: String,
        nowMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val lastFailureMs = preferences(context).getLong(NEGATIVE_PREFIX + storageKey, 0L)
        // Zero means no failure was recorded. For example, a failure stored at 1,000,000 ms allows
        // lookups again from 2,800,000 ms.
        return lastFailureMs <= 0L || nowMillis - lastFailureMs >= NEGATIVE_CACHE_TTL_MS
    }

    fun storeResolvedUrl(context: Context, storageKey: String, imageUrl: String) {
        preferences(context).edit()
            .putString(URL_PREFIX + storageKey, imageUrl)
            .remove(NEGATIVE_PREFIX + storageKey)
            .apply()
    }

    fun storeNegativeLookup(context: Context, storageKey: String) {
        // Only the timestamp is written, so an earlier stored URL for the same key stays in place.
        preferences(context).edit()
            .putLong(NEGATIVE_PREFIX + storageKey, System.currentTimeMillis())
            .apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
