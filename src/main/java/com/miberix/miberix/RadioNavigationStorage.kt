/*
 * Persists a RadioNavigationSnapshot in private shared preferences under keys suffixed with
 * domCacheKey(playlist), so each key value keeps its own state; save and load share the same three
 * key names.
 */
package com.miberix.miberix

import android.content.Context

internal object RadioNavigationStorage {

    private const val PREFS_NAME = "radio_navigation_state"

    fun load(context: Context, playlist: Playlist): RadioNavigationSnapshot {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cacheKey = domCacheKey(playlist)
        // An unknown stored name makes valueOf throw; runCatching maps that to null, so ALL
        // applies.
        val activeSection = prefs.getString("section_$cacheKey", null)
            ?.let { value -> runCatching { RadioCategoryType.valueOf(value) }.getOrNull() }
            ?: RadioCategoryType.ALL

        // Negative stored indexes read back as 0; a missing stream id stays -1.
        return RadioNavigationSnapshot(
            activeSection = activeSection,
            selectedCategoryIndex = prefs.getInt("category_index_$cacheKey", 0).coerceAtLeast(0),
            focusedStreamId = prefs.getInt("stream_id_$cacheKey", -1)
        )
    }

    fun save(
        context: Context,
        playlist: Playlist,
        snapshot: RadioNavigationSnapshot
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val cacheKey = domCacheKey(playlist)
        // commit writes synchronously, blocking the caller until stored.
        prefs.edit()
            .putString("section_$cacheKey", snapshot.activeSection.name)
            .putInt("category_index_$cacheKey", snapshot.selectedCategoryIndex.coerceAtLeast(0))
            .putInt("stream_id_$cacheKey", snapshot.focusedStreamId)
            .commit()
    }
}
