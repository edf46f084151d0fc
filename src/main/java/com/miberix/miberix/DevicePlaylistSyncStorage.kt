/*
 * Keeps one sync state as JSON under a single key in private shared preferences. Load falls back
 * to an empty default state when the key is absent or parsing throws. Save writes synchronously
 * and reports whether it succeeded.
 */
package com.miberix.miberix

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal class DevicePlaylistSyncStorage(context: Context) {
    private companion object {
        const val PREFS_NAME = "dfp_device_playlist_sync"
        const val STATE_KEY = "sync_state_v1"
    }

    val context: Context = context.applicationContext
    private val prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun load(): DevicePlaylistSyncState {
        val raw = prefs.getString(STATE_KEY, null) ?: return DevicePlaylistSyncState()
        val type = object : TypeToken<DevicePlaylistSyncState>() {}.type
        // Malformed JSON becomes null here, so a corrupt entry reads as a fresh empty state
        // instead of crashing.
        return runCatching {
            gson.fromJson<DevicePlaylistSyncState>(raw, type)
        }.getOrNull() ?: DevicePlaylistSyncState()
    }

    /**
     * commit blocks until the write finishes and returns false if it fails.
     */
    fun save(state: DevicePlaylistSyncState): Boolean =
        prefs.edit().putString(STATE_KEY, gson.toJson(state)).commit()
}
