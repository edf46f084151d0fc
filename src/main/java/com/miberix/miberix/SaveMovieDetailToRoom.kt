/*
 * Saves movie details through the repository and returns any thrown error as a failed Result with
 * a logged warning.
 */
package com.miberix.miberix

import android.util.Log

suspend fun saveMovieDetailToRoom(
    catalogRepository: DomCatalogRepository,
    playlistKey: String,
    streamId: Int,
    serverInfoToPersist: MovieInfo
): Result<Unit> {
    // A successful save yields Result.success(Unit); on failure the error stays in the Result for
    // the caller.
    return runCatching {
        catalogRepository.saveMovieDetail(playlistKey, streamId, serverInfoToPersist)
    }.onFailure { error ->
        Log.w("DOMPLAYER_MOVIES", "Sauvegarde détails VOD Room échouée streamId=$streamId : ${error.message}")
    }
}
