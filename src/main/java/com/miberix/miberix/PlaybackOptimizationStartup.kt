/*
 * Turns the playback optimization setting back on at startup whenever it was stored as off.
 */
package com.miberix.miberix

import android.content.Context

internal object PlaybackOptimizationStartup {
    private const val PLAYER_SETTINGS_STORAGE_NAME = "df_vod_player_preferences"
    private const val PLAYBACK_OPTIMIZATION_KEY = "playback_optimization"

    fun restoreSafeDefault(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(
            PLAYER_SETTINGS_STORAGE_NAME,
            Context.MODE_PRIVATE
        )
        // A missing key reads as true, so only an explicit false is rewritten; apply saves in the
        // background without blocking.
        if (!preferences.getBoolean(PLAYBACK_OPTIMIZATION_KEY, true)) {
            preferences.edit().putBoolean(PLAYBACK_OPTIMIZATION_KEY, true).apply()
        }
    }
}
