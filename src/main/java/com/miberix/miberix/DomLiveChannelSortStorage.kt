/*
 * Stores one live channel sort mode per playlist in a private SharedPreferences file. Each save or
 * clear writes synchronously with commit, then reads the value back, and reports true only when
 * the stored state matches. A load falls back to PROVIDER if reading throws.
 */
package com.miberix.miberix

import android.content.Context

internal object DomLiveChannelSortStorage {
    private const val PREFS_NAME = "df_live_channel_sort_v1"

    /**
     * Two playlists that give the same domCacheKey share a single stored sort.
     */
    private fun preferenceKey(playlist: Playlist): String {
        return "live_channel_sort:${domCacheKey(playlist)}"
    }

    fun load(context: Context, playlist: Playlist): DomLiveChannelSort {
        return runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(preferenceKey(playlist), null)
                .let(DomLiveChannelSort::fromStorageValue)
        }.getOrDefault(DomLiveChannelSort.PROVIDER)
    }

    /**
     * A failed commit, a read-back that differs from mode, or any exception all return false.
     */
    fun save(context: Context, playlist: Playlist, mode: DomLiveChannelSort): Boolean {
        return runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(preferenceKey(playlist), mode.storageValue)
                .commit() && load(context, playlist) == mode
        }.getOrDefault(false)
    }

    fun clearPlaylist(context: Context, playlist: Playlist): Boolean {
        return runCatching {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val key = preferenceKey(playlist)
            // Success requires three things: the commit succeeded, the key is gone, and a fresh
            // load resolves to PROVIDER.
            prefs.edit().remove(key).commit() && !prefs.contains(key) &&
                load(context, playlist) == DomLiveChannelSort.PROVIDER
        }.getOrDefault(false)
    }
}
