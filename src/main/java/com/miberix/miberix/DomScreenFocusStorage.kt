/*
 * Keeps, per playlist and screen, which focus area was last active, in a private SharedPreferences
 * file. Keys join the screen name with domCacheKey, so playlists never share entries.
 * initializeLiveRulesOnce performs a one-time reset per playlist: it clears the saved last state
 * and sets live focus to CATEGORY. A versioned flag records that the reset has run.
 */
package com.miberix.miberix

import android.content.Context

object DomScreenFocusStorage {
    private const val PREFS_NAME = "dom_screen_focus_state"
    /**
     * The version is part of the flag key, so raising it makes the reset run again for every
     * playlist.
     */
    private const val LIVE_RULE_VERSION = 3

    /**
     * Returns true only on the first call for a playlist under the current rule version. Later
     * calls return false and change nothing.
     */
    fun initializeLiveRulesOnce(context: Context, playlist: Playlist): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ruleKey = "live_rule_${LIVE_RULE_VERSION}_${domCacheKey(playlist)}"
        if (prefs.getBoolean(ruleKey, false)) return false

        // The flag is written only after this call returns. If it throws, the flag stays unset and
        // the next call tries again.
        PlaylistStorage.saveLastState(
            context = appContext,
            playlist = playlist,
            section = "all",
            categoryIndex = 0,
            streamId = 0,
        )
        // The focus value and the flag go in one edit, so they are saved together; apply writes
        // asynchronously.
        prefs.edit()
            .putString(key(playlist, "live"), DomScreenFocusArea.CATEGORY.name)
            .putBoolean(ruleKey, true)
            .apply()
        return true
    }

    fun load(context: Context, playlist: Playlist, screen: String): DomScreenFocusArea? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(key(playlist, screen), null) ?: return null
        // A stored name that matches no enum constant yields null instead of throwing.
        return runCatching { DomScreenFocusArea.valueOf(raw) }.getOrNull()
    }

    fun save(context: Context, playlist: Playlist, screen: String, area: DomScreenFocusArea) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(key(playlist, screen), area.name)
            .apply()
    }

    /**
     * For example, screen "live" gives "live_xtream|httphost.tv|john_doe".
     */
    private fun key(playlist: Playlist, screen: String): String = "${screen}_${domCacheKey(playlist)}"
}
