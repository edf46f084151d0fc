/*
 * Keeps the user's DomTimeFormat in private shared preferences under one key. load turns the
 * stored string, or null when nothing is saved, into a format through
 * DomTimeFormat.fromStoredValue. save writes with a blocking commit and then reads the value back
 * through load.
 */
package com.miberix.miberix

import android.content.Context

object DomTimeFormatStorage {
    private const val PREFS_NAME = "dom_player_pro"
    private const val TIME_FORMAT_KEY = "selected_time_format"

    fun load(context: Context): DomTimeFormat {
        val storedValue = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(TIME_FORMAT_KEY, null)
        return DomTimeFormat.fromStoredValue(storedValue)
    }

    fun save(context: Context, format: DomTimeFormat): Boolean {
        return runCatching {
            val applicationContext = context.applicationContext
            val sharedPreferences = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val committed = sharedPreferences
                .edit()
                .putString(TIME_FORMAT_KEY, format.storageValue)
                .commit()

            // Succeeds only if the commit worked and the value read back equals the requested
            // format. Any exception thrown on the way becomes false through getOrDefault.
            committed && load(applicationContext) == format
        }.getOrDefault(false)
    }
}
