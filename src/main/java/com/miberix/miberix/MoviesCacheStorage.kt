/*
 * Keeps a per-playlist movie cache as JSON files in the app's private files directory, with one
 * folder for each server and username pair. The category list, each category's movies, a map from
 * category id to movie count, and a record of timestamps each have their own file, all written
 * through one shared Gson instance. Saving a category's movies also rewrites the counts file, and
 * saving categories stamps the timestamp record. Both updates load the current file, change one
 * entry and write it back. Loads return empty or default values when a file is missing or
 * unreadable, and saves log failures instead of throwing.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder

object MoviesCacheStorage {

    private const val TAG = "DOMPLAYER_MOVIES_CACHE"

    private const val ROOT_FOLDER = "domplayer_movies_cache"
    private const val CATEGORIES_FILE = "vod_categories.json"
    private const val COUNTS_FILE = "vod_category_counts.json"
    private const val META_FILE = "vod_cache_meta.json"

    private val gson = Gson()

    /**
     * Both fields hold epoch milliseconds from System.currentTimeMillis, and 0 means nothing has
     * been recorded yet, which is also what loadMeta returns when no meta file exists.
     */
    data class CacheMeta(
        val lastCategoriesUpdate: Long = 0L,
        val lastWarmupUpdate: Long = 0L
    )

    private fun playlistKey(playlist: Playlist): String {
        return URLEncoder.encode(
            "${playlist.server}_${playlist.username}",
            "UTF-8"
        )
    }

    private fun playlistFolder(context: Context, playlist: Playlist): File {
        val root = File(context.filesDir, ROOT_FOLDER)
        val folder = File(root, playlistKey(playlist))
        // The folder is created on demand, so the file helpers below can be written to without
        // checking first; if mkdirs fails, the error only shows up when a file is written.
        if (!folder.exists()) folder.mkdirs()
        return folder
    }

    private fun categoryMoviesFile(
        context: Context,
        playlist: Playlist,
        categoryId: String
    ): File {
        // Category ids are encoded the same way, so id "12" maps to vod_category_12.json and an id
        // containing "/" stays a single file name.
        val safeId = URLEncoder.encode(categoryId, "UTF-8")
        return File(playlistFolder(context, playlist), "vod_category_$safeId.json")
    }

    private fun categoriesFile(context: Context, playlist: Playlist): File {
        return File(playlistFolder(context, playlist), CATEGORIES_FILE)
    }

    private fun countsFile(context: Context, playlist: Playlist): File {
        return File(playlistFolder(context, playlist), COUNTS_FILE)
    }

    private fun metaFile(context: Context, playlist: Playlist): File {
        return File(playlistFolder(context, playlist), META_FILE)
    }

    fun saveCategories(context: Context, playlist: Playlist, categories: List<XtreamCategory>) {
        try {
            categoriesFile(context, playlist).writeText(gson.toJson(categories))
            // The meta record is loaded and copied, so lastWarmupUpdate is kept and only the
            // categories timestamp changes; an exception from the write above skips this step.
            val meta = loadMeta(context, playlist).copy(lastCategoriesUpdate = System.currentTimeMillis())
            saveMeta(context, playlist, meta)
        } catch (e: Exception) {
            Log.e(TAG, "saveCategories error: ${e.message}")
        }
    }

    fun loadCategories(context: Context, playlist: Playlist): List<XtreamCategory> {
        return try {
            val file = categoriesFile(context, playlist)
            if (!file.exists()) emptyList()
            else {
                val type = object : TypeToken<List<XtreamCategory>>() {}.type
                // Gson returns null for an empty file, so the elvis fallback turns that into an
                // empty list.
                gson.fromJson(file.readText(), type) ?: emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadCategories error: ${e.message}")
            emptyList()
        }
    }

    fun saveCategoryMovies(
        context: Context,
        playlist: Playlist,
        categoryId: String,
        movies: List<XtreamMovie>
    ) {
        try {
            // Drops duplicate stream_id entries and keeps the first one, so the stored list and
            // its count agree; for example ids 1, 2, 2, 3 store three movies with count 3.
            val safeMovies = movies.distinctBy { it.stream_id }
            categoryMoviesFile(context, playlist, categoryId).writeText(gson.toJson(safeMovies))
            // The count is written only after the movie file write succeeds; if that write throws,
            // the previous count stays.
            saveCategoryCount(context, playlist, categoryId, safeMovies.size)
        } catch (e: Exception) {
            Log.e(TAG, "saveCategoryMovies error: ${e.message}")
        }
    }

    fun loadCategoryMovies(
        context: Context,
        playlist: Playlist,
        categoryId: String
    ): List<XtreamMovie> {
        return try {
            val file = categoryMoviesFile(context, playlist, categoryId)
            if (!file.exists()) emptyList()
            else {
                val type = object : TypeToken<List<XtreamMovie>>() {}.type
                gson.fromJson(file.readText(), type) ?: emptyList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadCategoryMovies error: ${e.message}")
            emptyList()
        }
    }

    fun hasCategoryMovies(context: Context, playlist: Playlist, categoryId: String): Boolean {
        val file = categoryMoviesFile(context, playlist, categoryId)
        // Files of a few bytes only hold an empty JSON list
        return file.exists() && file.length() > 5
    }

    fun loadCategoryCounts(context: Context, playlist: Playlist): Map<String, Int> {
        return try {
            val file = countsFile(context, playlist)
            if (!file.exists()) emptyMap()
            else {
                val type = object : TypeToken<Map<String, Int>>() {}.type
                gson.fromJson(file.readText(), type) ?: emptyMap()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loadCategoryCounts error: ${e.message}")
            emptyMap()
        }
    }

    fun saveCategoryCount(context: Context, playlist: Playlist, categoryId: String, count: Int) {
        try {
            // This read-modify-write keeps the counts of other categories, but if the counts file
            // is missing or unreadable it starts from an empty map, and the rewritten file then
            // holds only this category.
            val map = loadCategoryCounts(context, playlist).toMutableMap()
            map[categoryId] = count
            countsFile(context, playlist).writeText(gson.toJson(map))
        } catch (e: Exception) {
            Log.e(TAG, "saveCategoryCount error: ${e.message}")
        }
    }

    fun saveMeta(context: Context, playlist: Playlist, meta: CacheMeta) {
        try {
            metaFile(context, playlist).writeText(gson.toJson(meta))
        } catch (e: Exception) {
            Log.e(TAG, "saveMeta error: ${e.message}")
        }
    }

    fun loadMeta(context: Context, playlist: Playlist): CacheMeta {
        return try {
            val file = metaFile(context, playlist)
            if (!file.exists()) CacheMeta()
            else gson.fromJson(file.readText(), CacheMeta::class.java) ?: CacheMeta()
        } catch (e: Exception) {
            Log.e(TAG, "loadMeta error: ${e.message}")
            CacheMeta()
        }
    }

    /**
     * This method has no try block of its own because loadMeta and saveMeta already catch their
     * errors; only the warmup timestamp is changed.
     */
    fun markWarmupFinished(context: Context, playlist: Playlist) {
        val meta = loadMeta(context, playlist).copy(lastWarmupUpdate = System.currentTimeMillis())
        saveMeta(context, playlist, meta)
    }

    fun clearPlaylistCache(context: Context, playlist: Playlist) {
        try {
            val folder = playlistFolder(context, playlist)
            // Deletes the playlist folder together with every cached file inside it; any later
            // helper call recreates an empty folder through playlistFolder.
            if (folder.exists()) folder.deleteRecursively()
        } catch (e: Exception) {
            Log.e(TAG, "clearPlaylistCache error: ${e.message}")
        }
    }
}
