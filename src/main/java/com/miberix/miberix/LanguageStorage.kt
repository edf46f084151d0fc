/*
 * Saves the app language as a storage code in private shared preferences and reads it back.
 * Loading parses the stored string and rewrites it in canonical storage-code form when it was
 * stored in another form. When nothing usable is stored, it falls back to the first supported
 * system locale, then the default locale, then English.
 */
package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences
import android.os.LocaleList
import java.util.Locale

object LanguageStorage {

    private const val PREFS_NAME = "dom_player_pro"
    private const val LANGUAGE_KEY = "selected_language"

    fun saveLanguage(context: Context, language: DomAppLanguage) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(LANGUAGE_KEY, language.storageCode)
            .apply()
    }

    /**
     * Strings that don't map to a supported language are ignored, so any stored value stays
     * unchanged.
     */
    fun saveLanguage(context: Context, language: String) {
        val supported = DomAppLanguage.fromStoredValueOrNull(language) ?: return
        saveLanguage(context, supported)
    }

    fun loadAppLanguage(context: Context): DomAppLanguage {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val stored = prefs.getString(LANGUAGE_KEY, null)
        // Blank or unparseable stored values fall through to system detection and are not
        // overwritten.
        if (!stored.isNullOrBlank()) {
            val language = DomAppLanguage.fromStoredValueOrNull(stored)
            if (language != null) {
                migrateStoredLanguageIfNeeded(prefs, stored, language)
                return language
            }
        }
        return detectSystemLanguage(context)
    }

    private fun migrateStoredLanguageIfNeeded(
        prefs: android.content.SharedPreferences,
        storedValue: String,
        language: DomAppLanguage
    ) {
        // Values already in canonical form are left alone, so there is no needless write.
        if (storedValue == language.storageCode) return
        prefs.edit()
            .putString(LANGUAGE_KEY, language.storageCode)
            .apply()
    }

    fun hasSavedLanguage(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.contains(LANGUAGE_KEY) && !prefs.getString(LANGUAGE_KEY, null).isNullOrBlank()
    }

    fun detectSystemLanguage(context: Context): DomAppLanguage {
        val locales = context.resources.configuration.locales
        // Locales are tried in the user's preference order, and the first supported one wins.
        for (index in 0 until locales.size()) {
            DomAppLanguage.fromSystemLocaleOrNull(locales[index])?.let { return it }
        }
        return DomAppLanguage.fromSystemLocaleOrNull(Locale.getDefault()) ?: DomAppLanguage.ENGLISH
    }

    fun loadLanguage(context: Context): String = loadAppLanguage(context).displayName
}
