/*
 * Stores the five subtitle style choices as strings in a private SharedPreferences file and
 * rebuilds them into a DomSubtitleStyleSettings. load passes each stored string, or null when its
 * key is absent, to that enum's fromStoredValue. save writes each enum's storageValue and then
 * calls load to check the result. reset sends a default-constructed settings object through save.
 */
package com.miberix.miberix

import android.content.Context

object DomSubtitleStyleStorage {
    private const val PREFS_NAME = "df_vod_player_preferences"
    private const val TEXT_SIZE_KEY = "subtitle_text_size"
    private const val TEXT_COLOR_KEY = "subtitle_text_color"
    private const val BACKGROUND_KEY = "subtitle_background"
    private const val EDGE_KEY = "subtitle_edge"
    private const val POSITION_KEY = "subtitle_position"

    fun load(context: Context): DomSubtitleStyleSettings {
        val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return DomSubtitleStyleSettings(
            DomSubtitleTextSize.fromStoredValue(preferences.getString(TEXT_SIZE_KEY, null)),
            DomSubtitleTextColor.fromStoredValue(preferences.getString(TEXT_COLOR_KEY, null)),
            DomSubtitleBackground.fromStoredValue(preferences.getString(BACKGROUND_KEY, null)),
            DomSubtitleEdge.fromStoredValue(preferences.getString(EDGE_KEY, null)),
            DomSubtitlePosition.fromStoredValue(preferences.getString(POSITION_KEY, null))
        )
    }

    /**
     * commit writes synchronously and returns false on failure, so false here means either the
     * write failed or the settings read back compare unequal to the ones passed in.
     */
    fun save(context: Context, settings: DomSubtitleStyleSettings): Boolean {
        val applicationContext = context.applicationContext
        val saved = applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(TEXT_SIZE_KEY, settings.textSize.storageValue)
            .putString(TEXT_COLOR_KEY, settings.textColor.storageValue)
            .putString(BACKGROUND_KEY, settings.background.storageValue)
            .putString(EDGE_KEY, settings.edge.storageValue)
            .putString(POSITION_KEY, settings.position.storageValue)
            .commit()
        // The write only counts if reading it back yields the same settings.
        return saved && load(applicationContext) == settings
    }

    /**
     * Writes every key instead of clearing them, so afterwards the stored strings are the default
     * settings' values.
     */
    fun reset(context: Context): Boolean = save(context, DomSubtitleStyleSettings())
}
