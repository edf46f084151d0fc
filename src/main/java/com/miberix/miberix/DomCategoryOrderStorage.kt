/*
 * Persists a category ordering for each playlist and section in a private SharedPreferences file,
 * along with a dirty flag, the last remote timestamp and a catalog hash. Keys are built from the
 * section's storage value and the playlist's cache key. Local edits go through saveLocal, which
 * sets dirty, while applyRemote and markSynced write with dirty cleared and record the remote
 * timestamp. Committed order writes, migrations and clears bump the Compose-observable revision
 * counter. Every read or write catches any Throwable and returns an empty list, false or null
 * instead.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object DomCategoryOrderStorage {
    private const val PREFS_NAME = "df_category_order_v1"

    /**
     * Compose-observable counter that rises after each committed write in saveInternal,
     * migratePlaylist and clearPlaylist. saveCatalogHash does not touch it, so readers keyed on it
     * only reload after order-related changes.
     */
    var revision by mutableLongStateOf(0L)
        private set

    /**
     * Trims each id, drops blanks and keeps the first of any duplicates, so [" 5", "", "5", "7"]
     * becomes ["5", "7"].
     */
    private fun normalizedIds(values: Iterable<String>): List<String> =
        values
            .mapNotNull { value -> value?.trim()?.takeIf { it.isNotEmpty() } }
            .distinct()

    /**
     * Shared suffix for all four key kinds. A blank cache key falls back to "default_playlist", so
     * all such playlists share one slot per section.
     */
    private fun baseKey(playlist: Playlist, section: DomCategoryOrderSection): String =
        "${section.storageValue}:${domCacheKey(playlist).trim().ifBlank { "default_playlist" }}"

    private fun orderKey(playlist: Playlist, section: DomCategoryOrderSection): String =
        "order:${baseKey(playlist, section)}"

    private fun dirtyKey(playlist: Playlist, section: DomCategoryOrderSection): String =
        "dirty:${baseKey(playlist, section)}"

    private fun remoteUpdatedAtKey(playlist: Playlist, section: DomCategoryOrderSection): String =
        "remote_updated_at:${baseKey(playlist, section)}"

    private fun catalogHashKey(playlist: Playlist, section: DomCategoryOrderSection): String =
        "catalog_hash:${baseKey(playlist, section)}"

    fun load(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection
    ): List<String> = try {
        // The order is stored as one newline-joined string. A missing key yields "", which splits
        // to [""] and normalizes to an empty list.
        normalizedIds(
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(orderKey(playlist, section), "")
                .orEmpty()
                .split('\n')
        )
    } catch (_: Throwable) {
        emptyList()
    }

    fun saveLocal(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection,
        categoryIds: List<String>
    ): Boolean = saveInternal(context, playlist, section, categoryIds, dirty = true, remoteUpdatedAt = null)

    fun applyRemote(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection,
        categoryIds: List<String>,
        remoteUpdatedAt: String?
    ): Boolean {
        val normalized = normalizedIds(categoryIds)
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Skips the write when both the stored order and the stored timestamp already match,
        // returning true without bumping revision and leaving any dirty flag as it was. A null
        // timestamp matches only when none is stored.
        if (load(context, playlist, section) == normalized &&
            prefs.getString(remoteUpdatedAtKey(playlist, section), null) == remoteUpdatedAt
        ) return true
        // Otherwise it overwrites the local order and clears dirty, even if a local edit was still
        // pending.
        return saveInternal(
            context,
            playlist,
            section,
            normalized,
            dirty = false,
            remoteUpdatedAt = remoteUpdatedAt
        )
    }

    /**
     * Same write as applyRemote but without the equality short-circuit, so it always commits and
     * bumps revision on success.
     */
    fun markSynced(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection,
        categoryIds: List<String>,
        remoteUpdatedAt: String?
    ): Boolean = saveInternal(
        context,
        playlist,
        section,
        categoryIds,
        dirty = false,
        remoteUpdatedAt = remoteUpdatedAt
    )

    private fun saveInternal(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection,
        categoryIds: List<String>,
        dirty: Boolean,
        remoteUpdatedAt: String?
    ): Boolean = try {
        val normalized = normalizedIds(categoryIds)
        val editor = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(orderKey(playlist, section), normalized.joinToString("\n"))
            .putBoolean(dirtyKey(playlist, section), dirty)
        // A null timestamp leaves any earlier one in place rather than erasing it, so saveLocal
        // keeps the last remote timestamp.
        if (remoteUpdatedAt != null) {
            editor.putString(remoteUpdatedAtKey(playlist, section), remoteUpdatedAt)
        }
        // commit writes synchronously and reports success, and revision only advances when it
        // succeeded.
        editor.commit().also { committed -> if (committed) revision++ }
    } catch (_: Throwable) {
        false
    }

    fun isDirty(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection
    ): Boolean = try {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(dirtyKey(playlist, section), false)
    } catch (_: Throwable) {
        false
    }

    fun catalogHash(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection
    ): String? = try {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(catalogHashKey(playlist, section), null)
    } catch (_: Throwable) {
        null
    }

    fun saveCatalogHash(
        context: Context,
        playlist: Playlist,
        section: DomCategoryOrderSection,
        hash: String
    ): Boolean = try {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(catalogHashKey(playlist, section), hash)
            .commit()
    } catch (_: Throwable) {
        false
    }

    /**
     * Hashes the items in list order: each becomes id, NUL, name, joined by newlines, then SHA-256
     * rendered as 64 lowercase hex characters. Reordering, renaming or adding any item changes it.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun catalogHash(items: List<DomCategoryCatalogItem>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(
            items.joinToString("\n") { "${it.id}\u0000${it.name}" }.toByteArray(Charsets.UTF_8)
        ).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun orderedCategories(
        categories: List<XtreamCategory>,
        categoryIds: List<String>
    ): List<XtreamCategory> {
        // With no saved order or fewer than two categories, the input list itself is returned.
        if (categoryIds.isEmpty() || categories.size < 2) return categories
        // Stable sort: categories whose trimmed id is ranked come first in ranked order, and the
        // rest follow in their original order. With ids ["b","a"] and categories [a,c,b], ranks
        // are a=1, c=MAX, b=0, giving [b,a,c].
        val rank = categoryIds.withIndex().associate { it.value to it.index }
        return categories.withIndex()
            .sortedWith(compareBy({ rank[it.value.category_id.trim()] ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }
    }

    fun migratePlaylist(
        context: Context,
        fromPlaylist: Playlist,
        toPlaylist: Playlist
    ): Boolean = try {
        // Equal cache keys produce identical storage keys, so there is nothing to move.
        if (domCacheKey(fromPlaylist) == domCacheKey(toPlaylist)) {
            true
        } else {
            val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = preferences.edit()
            var changed = false
            DomCategoryOrderSection.values().forEach { section ->
                listOf(
                    orderKey(fromPlaylist, section) to orderKey(toPlaylist, section),
                    dirtyKey(fromPlaylist, section) to dirtyKey(toPlaylist, section),
                    remoteUpdatedAtKey(fromPlaylist, section) to remoteUpdatedAtKey(toPlaylist, section),
                    catalogHashKey(fromPlaylist, section) to catalogHashKey(toPlaylist, section)
                ).forEach { (fromKey, toKey) ->
                    if (preferences.contains(fromKey)) {
                        // A value already at the destination wins, and the source key is removed
                        // either way. Only String and Boolean values are copied, the two types
                        // this object writes.
                        if (!preferences.contains(toKey)) {
                            when (val value = preferences.all[fromKey]) {
                                is String -> editor.putString(toKey, value)
                                is Boolean -> editor.putBoolean(toKey, value)
                            }
                        }
                        editor.remove(fromKey)
                        changed = true
                    }
                }
            }
            // Returns true with no write when no source key existed.
            if (changed) editor.commit().also { saved -> if (saved) revision++ } else true
        }
    } catch (_: Throwable) {
        false
    }

    /**
     * Removes all four keys for every section, including the catalog hash, and bumps revision on
     * commit even if nothing was stored.
     */
    fun clearPlaylist(context: Context, playlist: Playlist): Boolean = try {
        val editor = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        DomCategoryOrderSection.values().forEach { section ->
            editor.remove(orderKey(playlist, section))
            editor.remove(dirtyKey(playlist, section))
            editor.remove(remoteUpdatedAtKey(playlist, section))
            editor.remove(catalogHashKey(playlist, section))
        }
        editor.commit().also { committed -> if (committed) revision++ }
    } catch (_: Throwable) {
        false
    }
}
