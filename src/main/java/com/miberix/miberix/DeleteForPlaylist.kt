/*
 * Drops a playlist's title index from the session cache and deletes its directory on disk, under
 * indexMutex so no search runs while it is being deleted.
 */
package com.miberix.miberix

import android.content.Context
import android.util.Log
import kotlin.io.deleteRecursively
import kotlinx.coroutines.sync.withLock

internal suspend fun ActorCatalogTitleIndexStorage.deleteForPlaylist(
    playlist: Playlist,
    context: Context
) {
    indexMutex.withLock {
        sessionIndexes.remove(buildSessionCacheKey(playlist))

        val directory = resolvePlaylistDirectory(context.applicationContext, playlist)
        if (directory.exists()) {
            // A failed deletion is only logged, so callers see no error.
            if (!directory.deleteRecursively()) {
                Log.w("DF_ACTOR_CATALOG_INDEX", "Suppression de l'index de la playlist impossible : ${directory.absolutePath}")
            }
        }
    }
}
