/*
 * Caches radio data for a playlist as Gson JSON: the category list, the radios in each category,
 * the full radio list and the per-category counts. Saves go first to DomLargeJsonStorage, keyed by
 * a prefix plus a cleaned-up playlist key. If that write fails, the JSON goes into a
 * SharedPreferences entry instead. Loads read the file first, then fall back to the preference
 * entry, copying it into a file when found. Clearing depends on the cached category list to locate
 * the per-category files.
 */
package com.miberix.miberix

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object RadiosCacheStorage {
    private const val PREF_NAME = "radios_cache_storage"
    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun playlistKey(playlist: Playlist): String {
        val raw = "${playlist.server}|${playlist.username}|${playlist.name}".lowercase()
        return raw.replace(Regex("[^a-z0-9]+"), "_").trim('_')
    }

    private fun getFileStorageKey(
        prefix: String,
        playlist: Playlist
    ): String = "${prefix}_${playlistKey(playlist)}"

    /**
     * Exactly one copy is kept: a successful file write drops any old preference entry, while a
     * failed one stores the JSON in preferences so the data is not lost.
     */
    private fun saveJsonPayload(context: Context, playlist: Playlist, filePrefix: String, prefKeySuffix: String, json: String) {
        val fileStorageKey = getFileStorageKey(filePrefix, playlist)
        val legacyPrefKey = "${playlistKey(playlist)}_$prefKeySuffix"
        val writtenToFile = DomLargeJsonStorage.writeJson(context, fileStorageKey, json)
        val editor = prefs(context).edit()
        if (writtenToFile) {
            editor.remove(legacyPrefKey).apply()
        } else {
            editor.putString(legacyPrefKey, json).apply()
        }
    }

    private fun loadJsonPayload(context: Context, playlist: Playlist, filePrefix: String, prefKeySuffix: String): String? {
        val fileStorageKey = getFileStorageKey(filePrefix, playlist)
        val legacyPrefKey = "${playlistKey(playlist)}_$prefKeySuffix"
        // A file copy always takes priority over a preference entry under the same playlist and
        // suffix.
        DomLargeJsonStorage.readJson(context, fileStorageKey)?.let { return it }
        val legacy = prefs(context).getString(legacyPrefKey, null) ?: return null
        // The preference entry is removed only after the copy into a file succeeds, so a failed
        // migration is retried on the next load.
        val migrated = DomLargeJsonStorage.writeJson(context, fileStorageKey, legacy)
        if (migrated) {
            prefs(context).edit().remove(legacyPrefKey).apply()
        }
        return legacy
    }

    fun saveCategories(context: Context, playlist: Playlist, categories: List<XtreamCategory>) {
        saveJsonPayload(context, playlist, "radios_categories", "categories", gson.toJson(categories))
    }

    fun loadCategories(context: Context, playlist: Playlist): List<XtreamCategory> {
        val json = loadJsonPayload(context, playlist, "radios_categories", "categories") ?: return emptyList()
        // Malformed JSON and a null parse result both give an empty list, so callers see a corrupt
        // cache the same way as a missing one.
        return runCatching {
            gson.fromJson<List<XtreamCategory>>(json, object : TypeToken<List<XtreamCategory>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Each category gets its own file and preference entry, named with the category id as given.
     */
    fun saveCategoryRadios(context: Context, playlist: Playlist, categoryId: String, radios: List<XtreamRadio>) {
        saveJsonPayload(context, playlist, "radios_category_$categoryId", "category_$categoryId", gson.toJson(radios))
    }

    fun loadCategoryRadios(context: Context, playlist: Playlist, categoryId: String): List<XtreamRadio> {
        val json = loadJsonPayload(context, playlist, "radios_category_$categoryId", "category_$categoryId") ?: return emptyList()
        return runCatching {
            gson.fromJson<List<XtreamRadio>>(json, object : TypeToken<List<XtreamRadio>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun saveAllRadios(context: Context, playlist: Playlist, radios: List<XtreamRadio>) {
        saveJsonPayload(context, playlist, "radios_all", "all_radios", gson.toJson(radios))
    }

    fun loadAllRadios(context: Context, playlist: Playlist): List<XtreamRadio> {
        val json = loadJsonPayload(context, playlist, "radios_all", "all_radios") ?: return emptyList()
        return runCatching {
            gson.fromJson<List<XtreamRadio>>(json, object : TypeToken<List<XtreamRadio>>() {}.type) ?: emptyList()
        }.getOrDefault(emptyList())
    }


    fun saveCategoryCounts(context: Context, playlist: Playlist, counts: Map<String, Int>) {
        saveJsonPayload(context, playlist, "radios_counts", "counts", gson.toJson(counts))
    }

    fun loadCategoryCounts(context: Context, playlist: Playlist): Map<String, Int> {
        val json = loadJsonPayload(context, playlist, "radios_counts", "counts") ?: return emptyMap()
        return runCatching {
            gson.fromJson<Map<String, Int>>(json, object : TypeToken<Map<String, Int>>() {}.type) ?: emptyMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * Per-category file names come from loadCategories, so that call must run before the
     * categories file is deleted below. Only categories still in that list have their files
     * removed.
     */
    fun clear(context: Context, playlist: Playlist) {
        // deletar arquivos grandes
        loadCategories(context, playlist).forEach { category ->
            DomLargeJsonStorage.delete(context, getFileStorageKey("radios_category_${category.category_id}", playlist))
        }
        DomLargeJsonStorage.delete(context, getFileStorageKey("radios_all", playlist))
        DomLargeJsonStorage.delete(context, getFileStorageKey("radios_categories", playlist))
        DomLargeJsonStorage.delete(context, getFileStorageKey("radios_counts", playlist))
        val basePrefix = playlistKey(playlist)
        val editor = prefs(context).edit()
        // Removing every key that starts with the playlist key and an underscore clears all legacy
        // entries, including per-category ones, in a single apply.
        prefs(context).all.keys.filter { it.startsWith("${basePrefix}_") }.forEach { editor.remove(it) }
        editor.apply()
    }
}
