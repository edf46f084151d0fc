/*
 * Keeps a SHA-256 fingerprint of a category list for each playlist and section, so a later sync
 * can compare a freshly computed hash with the saved one. hash builds the fingerprint from ids and
 * names. saveHash and loadHash keep it in private SharedPreferences under a key built from the
 * section and the playlist. clearPlaylist removes the keys for every section of a playlist. Every
 * storage call catches exceptions and returns null or false instead of throwing.
 */
package com.miberix.miberix

import android.content.Context
import java.security.MessageDigest

object DomCategoryCatalogSyncStorage {
    private const val PREFS_NAME = "df_category_catalog_sync_v1"

    fun loadHash(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
    ): String? {
        // Returns null both when no hash was saved and when reading the preferences throws.
        return runCatching {
            context
                .applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(catalogHashKey(playlist, section), null)
        }.getOrNull()
    }

    fun saveHash(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
        hash: String,
    ): Boolean {
        // commit writes synchronously and reports whether it succeeded, so the caller learns the
        // outcome; a thrown exception also gives false.
        return runCatching {
            context
                .applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(catalogHashKey(playlist, section), hash)
                .commit()
        }.getOrDefault(false)
    }

    fun hash(items: List<DomCategoryCatalogItem>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val payload = items.joinToString(separator = "\n") { item -> "${item.id}\u0000${item.name}" }
        // Each of the 32 digest bytes is masked to 0..255 and printed as two lowercase hex digits,
        // giving a 64-character string.
        return digest
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    fun clearPlaylist(
        context: Context,
        playlist: Playlist,
    ): Boolean {
        return runCatching {
            context
                .applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .apply {
                    // Removes the key for every DomCategoryVisibilitySection value in one editor,
                    // then commits once.
                    DomCategoryVisibilitySection.values().forEach { section ->
                        remove(catalogHashKey(playlist, section))
                    }
                }
                .commit()
        }.getOrDefault(false)
    }

    private fun catalogHashKey(
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
    ): String = "catalog_hash:${section.storageValue}:${domCacheKey(playlist).trim().ifBlank { "default_playlist" }}"
}
