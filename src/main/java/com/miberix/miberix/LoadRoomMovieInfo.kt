/*
 * Reads the stored movie detail for one playlist and stream from Room and maps it to MovieInfo. It
 * returns null when no entity is found.
 */
package com.miberix.miberix

import android.content.Context
import kotlinx.coroutines.flow.firstOrNull

suspend fun loadRoomMovieInfo(
    context: Context,
    playlistKey: String,
    streamId: Int
): MovieInfo? {
    val appContext = context.applicationContext
    val db = DomDatabaseProvider.get(appContext)
    val detailEntity = db.catalogDao()
        .observeMovieDetail(playlistKey, streamId)
        .firstOrNull()
    return detailEntity?.toStableMovieInfo()
}
