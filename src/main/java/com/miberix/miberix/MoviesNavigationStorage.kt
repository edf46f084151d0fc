/*
 * Persists the movie screen's navigation position in private shared preferences, under three keys
 * per playlist, each suffixed with domCacheKey(playlist). load and save share those key names, so
 * saving and then loading for the same playlist returns the section, a non-negative category index
 * and the stream id.
 */
package com.miberix.miberix

import android.content.Context

object MoviesNavigationStorage {

    private const val PREFS_NAME = "movies_navigation_state"

    fun load(context: Context, playlist: Playlist): MoviesNavigationSnapshot {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val domCacheKey = domCacheKey(playlist)
        // A missing key, or a stored name that matches no MovieCategoryType constant, yields ALL
        // rather than throwing.
        val activeSection = prefs.getString("section_$domCacheKey", null)
            ?.let { runCatching { MovieCategoryType.valueOf(it) }.getOrDefault(MovieCategoryType.ALL) }
            ?: MovieCategoryType.ALL
        return MoviesNavigationSnapshot(
            activeSection = activeSection,
            selectedCategoryIndex = prefs.getInt("category_index_$domCacheKey", 0).coerceAtLeast(0),
            focusedStreamId = prefs.getInt("stream_id_$domCacheKey", -1),
        )
    }

    fun save(context: Context, playlist: Playlist, snapshot: MoviesNavigationSnapshot) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val domCacheKey = domCacheKey(playlist)
        prefs.edit()
            .putString("section_$domCacheKey", snapshot.activeSection.name)
            .putInt("category_index_$domCacheKey", snapshot.selectedCategoryIndex.coerceAtLeast(0))
            .putInt("stream_id_$domCacheKey", snapshot.focusedStreamId)
            .apply()
    }
}
