/*
 * Caches Xtream series data per playlist as JSON: the category list, series per category, all
 * series, and per-category counts. Each save first tries a file through DomLargeJsonStorage. It
 * falls back to SharedPreferences under a legacy key only when that file write fails. Each load
 * reads the file first, then the legacy key, and copies a legacy value into a file on the way.
 * Malformed or missing data loads as an empty list or map. clear removes both the files and the
 * preference entries for one playlist.
 */
package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object SeriesCacheStorage {
    private const val PREF_NAME = "series_cache_storage"
    private val gson  = Gson()

    private fun playlistKey(playlist: Playlist): String {
        val raw = "${playlist.server}|${playlist.username}|${playlist.name}".lowercase()
        return raw.replace(Regex("[^a-z0-9]+"), "_").trim('_')
    }
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun getFileStorageKey(prefix: String, playlist: Playlist): String {
        return "${prefix}_${playlistKey(playlist)}"
    }

    // Prefers file storage; falls back to SharedPreferences if the file write fails.
    private fun saveJsonPayload(
        context: Context,
        playlist: Playlist,
        filePrefix: String,
        prefKeySuffix: String,
        json: String
    ) {
        // The file key puts the prefix before the playlist key, while the legacy key puts the
        // suffix after it, so the two names differ for the same payload.
        val fileKey = getFileStorageKey(filePrefix, playlist)
        val legacyKey = "${playlistKey(playlist)}_$prefKeySuffix"

        // On success the legacy preference is removed so only the file copy remains; on failure
        // the JSON is kept in preferences instead.
        val written = DomLargeJsonStorage.writeJson(context, fileKey, json)
        prefs(context).edit().apply {
            if (written) remove(legacyKey) else putString(legacyKey, json)
        }.apply()
    }

    // Reads from file storage, migrating any value still kept in SharedPreferences.
    private fun loadJsonPayload(
        context: Context,
        playlist: Playlist,
        filePrefix: String,
        prefKeySuffix: String
    ): String? {
        val fileKey = getFileStorageKey(filePrefix, playlist)
        val fromFile = DomLargeJsonStorage.readJson(context, fileKey)
        // A file copy always takes precedence over any legacy preference value.
        if (fromFile != null) return fromFile

        val legacyKey = "${playlistKey(playlist)}_$prefKeySuffix"
        val legacy = prefs(context).getString(legacyKey, null) ?: return null

        // The preference is removed only after the file write succeeds, so a failed migration
        // keeps the value. The legacy JSON is returned either way.
        if (DomLargeJsonStorage.writeJson(context, fileKey, legacy)) {
            prefs(context).edit().remove(legacyKey).apply()
        }
        return legacy
    }

    fun saveCategories(context: Context, playlist: Playlist, categories: List<XtreamCategory>) {
        saveJsonPayload(context, playlist, "series_categories", "categories", gson.toJson(categories))
    }
    fun loadCategories(context: Context, playlist: Playlist): List<XtreamCategory> {
        val raw  = loadJsonPayload(context, playlist, "series_categories", "categories") ?: return emptyList()
        // runCatching turns unparsable JSON into an empty list, and orEmpty covers Gson returning
        // null, for example for the text "null".
        return runCatching {
            val type = object : TypeToken<List<XtreamCategory>>() {}.type
            gson.fromJson<List<XtreamCategory>>(raw, type).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * The category id is embedded in both keys, so each category gets its own file and preference
     * entry.
     */
    fun saveCategorySeries(context: Context, playlist: Playlist, categoryId: String, series: List<XtreamSeries>) {
        saveJsonPayload(context, playlist, "series_category_$categoryId", "category_$categoryId", gson.toJson(series))
    }
    fun loadCategorySeries(context: Context, playlist: Playlist, categoryId: String): List<XtreamSeries> {
        val raw = loadJsonPayload(context, playlist, "series_category_$categoryId", "category_$categoryId") ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<XtreamSeries>>() {}.type
            gson.fromJson<List<XtreamSeries>>(raw, type).orEmpty()
        }.getOrDefault(emptyList())
    }

    fun saveAllSeries(context: Context, playlist: Playlist, series: List<XtreamSeries>) {
        saveJsonPayload(context, playlist, "series_all", "all_series", gson.toJson(series))
    }
    fun loadAllSeries(context: Context, playlist: Playlist): List<XtreamSeries> {
        val raw  = loadJsonPayload(context, playlist, "series_all", "all_series") ?: return emptyList()
        return runCatching {
            val type = object : TypeToken<List<XtreamSeries>>() {}.type
            gson.fromJson<List<XtreamSeries>>(raw, type).orEmpty()
        }.getOrDefault(emptyList())
    }

    fun saveCategoryCounts(context: Context, playlist: Playlist, counts: Map<String, Int>) {
        saveJsonPayload(context, playlist, "series_counts", "counts", gson.toJson(counts))
    }
    fun loadCategoryCounts(context: Context, playlist: Playlist): Map<String, Int> {
        val raw  = loadJsonPayload(context, playlist, "series_counts", "counts") ?: return emptyMap()
        return runCatching {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            gson.fromJson<Map<String, Int>>(raw, type).orEmpty()
        }.getOrDefault(emptyMap())
    }

    fun clear(context: Context, playlist: Playlist) {
        // Per-category file names can only be rebuilt from cached category ids, so the category
        // list is read before its own file is deleted below.
        val categories = loadCategories(context, playlist)
        categories.forEach { cat ->
            DomLargeJsonStorage.delete(context, getFileStorageKey("series_category_${cat.category_id}", playlist))
        }
        DomLargeJsonStorage.delete(context, getFileStorageKey("series_all", playlist))
        DomLargeJsonStorage.delete(context, getFileStorageKey("series_categories", playlist))
        DomLargeJsonStorage.delete(context, getFileStorageKey("series_counts", playlist))

        // The trailing underscore matches the legacy key format, so every legacy suffix for this
        // playlist is removed in one pass.
        val keyPrefix = "${playlistKey(playlist)}_"
        val editor = prefs(context).edit()
        prefs(context).all.keys.filter { it.startsWith(keyPrefix) }.forEach { editor.remove(it) }
        editor.apply()
    }
}
