package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences

/**
 * Dedicated persistent cache for the series poster fallback.
 *
 * Stores resolved poster URLs and the time of failed lookups in their own
 * preferences file; a failed lookup is not retried until its wait period has
 * passed.
 */
internal object DomSeriesPosterFallbackStorage {

    private const val PrefsName = "dom_series_poster_fallback_v1"
    private const val UrlPrefix = "url_"
    private const val NegativePrefix = "negative_"
    /**
     * 30 minutes, i.e. 1,800,000 ms.
     */
    private const val NegativeLookupTtlMillis = 30L * 60L * 1000L

    fun resolvedUrl(context: Context, storageKey: String): String? {
        return preferences(context).getString(UrlPrefix + storageKey, null).toUsableDomImageUrl()
    }

    fun lookupAllowed(
        context: Context,
        storageKey: String,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        // A stored value of 0 means no recorded failure.
        val missedAt = preferences(context).getLong(NegativePrefix + storageKey, 0L)
        // A miss stored at T blocks lookups until T + 1,800,000. If the clock moves back, the
        // difference goes negative and the key stays blocked until the clock passes that point
        // again.
        return missedAt <= 0L || nowMillis - missedAt >= NegativeLookupTtlMillis
    }

    fun storeResolvedUrl(context: Context, storageKey: String, imageUrl: String) {
        // Removing the failure time in the same edit means a key with a stored URL never also
        // carries a pending wait.
        preferences(context)
            .edit()
            .putString(UrlPrefix + storageKey, imageUrl)
            .remove(NegativePrefix + storageKey)
            .apply()
    }

    fun storeNegativeLookup(context: Context, storageKey: String) {
        preferences(context)
            .edit()
            .putLong(NegativePrefix + storageKey, System.currentTimeMillis())
            .apply()
    }

    private fun preferences(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
}
