package com.miberix.miberix

import android.content.Context

/**
 * The external player chosen per playback kind, one key a kind (externalPlayerPreferenceKey) in
 * the app preferences. A missing or unknown value reads as INTERNAL.
 */
internal object DomExternalPlayerStorage {
    private const val PREFS_NAME = "dom_player_pro"

    fun load(context: Context): DomExternalPlayerSelections {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return DomPlaybackKind.entries.fold(DomExternalPlayerSelections()) { selections, kind ->
            selections.withSelection(
                kind,
                DomExternalPlayerId.fromStorageValue(prefs.getString(externalPlayerPreferenceKey(kind), null))
            )
        }
    }

    /**
     * commit() writes synchronously; success also requires the selections read back to be equal.
     */
    fun save(context: Context, selections: DomExternalPlayerSelections): Boolean {
        return runCatching {
            val editor = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
            DomPlaybackKind.entries.forEach { kind ->
                editor.putString(externalPlayerPreferenceKey(kind), selections.get(kind).storageValue)
            }
            editor.commit() && load(context) == selections
        }.getOrDefault(false)
    }
}
