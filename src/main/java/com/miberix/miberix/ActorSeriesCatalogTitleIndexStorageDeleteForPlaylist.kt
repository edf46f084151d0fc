/*
 * Clears a playlist's Series title index under indexMutex, so it cannot interleave with a search
 * that reads or rebuilds it: the session copy is dropped, then its directory is deleted.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.withLock

internal suspend fun ActorSeriesCatalogTitleIndexStorage.deleteForPlaylistLocked(
    playlist: Playlist,
    context: Context,
) {
    indexMutex.withLock {
        sessionIndexes.remove(buildSessionCacheKey(playlist))
        val directory = resolvePlaylistDirectory(context.applicationContext, playlist)
        if (directory.exists()) {
            val deleted = directory.deleteRecursively()
            // A failed delete is only logged; the caller is not told.
            if (!deleted) {
                Log.w(
                    "DF_ACTOR_SERIES_CATALOG_INDEX",
                    "Suppression de l'index Séries impossible : ${directory.absolutePath}",
                )
            }
        }
    }
}
