/*
 * Keeps the selected live TV format under one fixed key in a shared preferences file, and confirms
 * each save by reading it back.
 */
package com.miberix.miberix

import android.content.Context

internal object DomLiveTvFormatStorage {
    private const val PREFS_NAME = "dom_player_pro"
    private const val LIVE_TV_FORMAT_KEY = "selected_live_tv_format"

    /**
     * Unlike save, this is not wrapped in runCatching, so a preferences exception reaches the
     * caller.
     */
    fun load(context: Context): DomLiveTvFormat {
        val stored = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(LIVE_TV_FORMAT_KEY, null)

        return DomLiveTvFormat.fromStoredValue(stored)
    }

    /**
     * Returns true only when commit succeeds and the reloaded format equals format. Exceptions
     * become false.
     */
    fun save(context: Context, format: DomLiveTvFormat): Boolean {
        return runCatching {
            val appContext = context.applicationContext
            appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(LIVE_TV_FORMAT_KEY, format.storageValue)
                .commit() && load(appContext) == format
        }.getOrDefault(false)
    }
}
