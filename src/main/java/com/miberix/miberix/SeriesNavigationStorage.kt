/*
 * Persists series navigation position per playlist in a private SharedPreferences file. Each of
 * the three keys ends with domCacheKey(playlist), so different playlists keep separate values.
 * save writes all three in one edit, and load reads them back, falling back to defaults for
 * missing or invalid data.
 */
package com.miberix.miberix

import android.content.Context

object SeriesNavigationStorage {
    private const val PREFS_NAME = "series_navigation_state"
    private const val KEY_SECTION_PREFIX = "section_"
    private const val KEY_CATEGORY_INDEX_PREFIX = "category_index_"
    private const val KEY_FOCUSED_SERIES_ID_PREFIX = "series_id_"

    fun load(
        context: Context,
        playlist: Playlist,
    ): SeriesNavigationSnapshot {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = domCacheKey(playlist)
        // A stored name that no longer matches an enum constant makes valueOf throw. runCatching
        // turns that into null, so ALL is used instead.
        val section =
            prefs.getString(KEY_SECTION_PREFIX + key, null)
                ?.let { storedName -> runCatching { SeriesCategoryType.valueOf(storedName) }.getOrNull() }
                ?: SeriesCategoryType.ALL
        return SeriesNavigationSnapshot(
            activeSection = section,
            selectedCategoryIndex = prefs.getInt(KEY_CATEGORY_INDEX_PREFIX + key, 0).coerceAtLeast(0),
            focusedSeriesId = prefs.getInt(KEY_FOCUSED_SERIES_ID_PREFIX + key, -1),
        )
    }

    fun save(
        context: Context,
        playlist: Playlist,
        snapshot: SeriesNavigationSnapshot,
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = domCacheKey(playlist)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later load sees the new values.
        prefs.edit()
            .putString(KEY_SECTION_PREFIX + key, snapshot.activeSection.name)
            .putInt(KEY_CATEGORY_INDEX_PREFIX + key, snapshot.selectedCategoryIndex.coerceAtLeast(0))
            .putInt(KEY_FOCUSED_SERIES_ID_PREFIX + key, snapshot.focusedSeriesId)
            .apply()
    }
}
