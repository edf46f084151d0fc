/*
 * Persists the hidden category ids of each playlist and section in one private SharedPreferences
 * file, next to a per-section dirty flag. save writes local edits and sets the flag. applyRemote
 * leaves the data alone while that flag is set, and markSynced stores the uploaded set and clears
 * the flag. Each successful commit bumps a Compose state counter, so UI that reads revision
 * recomposes after changes. Any exception makes a read return empty or false and a write return
 * false.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.mutableLongStateOf

/** Categorías ocultas por playlist y sección, con una marca de cambios locales aún no sincronizados. */
internal object DomCategoryVisibilityStorage {
    private const val PREFS_NAME = "df_category_visibility_v1"
    /**
     * Readers of revision recompose after each successful commit in saveInternal, migratePlaylist
     * and clearPlaylist.
     */
    private val revisionState = mutableLongStateOf(0L)
    val revision: Long
        get() = revisionState.longValue

    /**
     * The flag shares the prefs file with the set and is keyed as the section key with a "dirty:"
     * prefix.
     */
    private fun dirtyPreferenceKey(playlist: Playlist, section: DomCategoryVisibilitySection): String =
        "dirty:${categoryVisibilityPreferenceKey(domCacheKey(playlist), section)}"

    fun load(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
    ): Set<String> = runCatching {
        // A missing key yields an empty set, and so does any exception, through getOrDefault.
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getStringSet(
                categoryVisibilityPreferenceKey(domCacheKey(playlist), section),
                emptySet(),
            )
            .orEmpty()
            .let(::normalizeHiddenCategoryIds)
    }.getOrDefault(emptySet())

    /**
     * Marks the section dirty, so applyRemote cannot overwrite this local edit until markSynced
     * clears the flag.
     */
    fun save(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
        hiddenCategoryIds: Set<String>,
    ): Boolean = saveInternal(context, playlist, section, hiddenCategoryIds, dirty = true)

    fun applyRemote(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
        hiddenCategoryIds: Set<String>,
    ): Boolean {
        // Unsynced local edits win. It reports success without writing, so callers cannot tell
        // this skip from a real write.
        if (isDirty(context, playlist, section)) return true
        val normalized = hiddenCategoryIds.let(::normalizeHiddenCategoryIds)
        // Equal data is not rewritten, which also leaves revision unchanged.
        if (load(context, playlist, section) == normalized) return true
        return saveInternal(context, playlist, section, normalized, dirty = false)
    }

    /**
     * Call after the remote side has accepted this set. It stores the set and clears the dirty
     * flag in one commit.
     */
    fun markSynced(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
        hiddenCategoryIds: Set<String>,
    ): Boolean = saveInternal(context, playlist, section, hiddenCategoryIds, dirty = false)

    fun isDirty(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
    ): Boolean = runCatching {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(dirtyPreferenceKey(playlist, section), false)
    }.getOrDefault(false)

    private fun saveInternal(
        context: Context,
        playlist: Playlist,
        section: DomCategoryVisibilitySection,
        hiddenCategoryIds: Set<String>,
        dirty: Boolean,
    ): Boolean {
        // The set is normalized before writing, so the read-back check below compares it with the
        // normalized value that load returns.
        val normalized = hiddenCategoryIds.let(::normalizeHiddenCategoryIds)
        return runCatching {
            val committed = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(
                    categoryVisibilityPreferenceKey(domCacheKey(playlist), section),
                    HashSet(normalized),
                )
                .putBoolean(dirtyPreferenceKey(playlist, section), dirty)
                .commit()
            // The counter moves only when commit reports success.
            if (committed) revisionState.longValue += 1L
            // Re-reads after the commit and returns false if the stored set does not match what
            // was written.
            committed && load(context, playlist, section) == normalized
        }.getOrDefault(false)
    }

    fun migratePlaylist(context: Context, fromPlaylist: Playlist, toPlaylist: Playlist): Boolean {
        val fromKeyBase = domCacheKey(fromPlaylist)
        val toKeyBase = domCacheKey(toPlaylist)
        // An identical key base means source and target share the same keys, so nothing is moved
        // or removed.
        if (fromKeyBase == toKeyBase) return true
        return runCatching {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()
            var changed = false
            DomCategoryVisibilitySection.entries.forEach { section ->
                val fromKey = categoryVisibilityPreferenceKey(fromKeyBase, section)
                val toKey = categoryVisibilityPreferenceKey(toKeyBase, section)
                val fromDirty = dirtyPreferenceKey(fromPlaylist, section)
                val toDirty = dirtyPreferenceKey(toPlaylist, section)
                if (prefs.contains(fromKey)) {
                    // Existing data on the target is kept and the source copy is only dropped. For
                    // example, if both playlists have a movies set, the target's set survives.
                    if (!prefs.contains(toKey)) {
                        val hidden = prefs.getStringSet(fromKey, emptySet()).orEmpty()
                        editor.putStringSet(toKey, HashSet(hidden))
                    }
                    editor.remove(fromKey)
                    changed = true
                }
                // The dirty flag is moved with the same rule, so pending local edits stay pending
                // under the new playlist.
                if (prefs.contains(fromDirty)) {
                    if (!prefs.contains(toDirty)) {
                        editor.putBoolean(toDirty, prefs.getBoolean(fromDirty, false))
                    }
                    editor.remove(fromDirty)
                    changed = true
                }
            }
            // Without changes nothing is committed, revision stays put, and the result is true.
            var committed = true
            if (changed) {
                committed = editor.commit()
                if (committed) revisionState.longValue += 1L
            }
            committed
        }.getOrDefault(false)
    }

    fun clearPlaylist(context: Context, playlist: Playlist): Boolean = runCatching {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val keyBase = domCacheKey(playlist)
        val sectionKeys = DomCategoryVisibilitySection.entries.map { section ->
            categoryVisibilityPreferenceKey(keyBase, section)
        }
        val editor = prefs.edit()
        sectionKeys.forEach(editor::remove)
        DomCategoryVisibilitySection.entries.forEach { section ->
            editor.remove(dirtyPreferenceKey(playlist, section))
        }
        // Set keys and dirty keys are removed in one commit, so the dirty flags cannot outlive
        // their sets.
        val committed = editor.commit()
        if (committed) revisionState.longValue += 1L
        // Success also requires that no section key remains and that every section loads as empty.
        committed &&
            sectionKeys.none(prefs::contains) &&
            DomCategoryVisibilitySection.entries.all { load(context, playlist, it).isEmpty() }
    }.getOrDefault(false)
}
