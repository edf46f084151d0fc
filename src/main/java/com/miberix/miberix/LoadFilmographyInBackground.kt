/*
 * Builds an actor's filmography on the IO dispatcher, starting the pCloud title lookup in parallel
 * with the TMDB lookup. A TMDB result is merged with any pCloud titles that arrive in time. If
 * TMDB yields nothing, a Wikidata chain runs: entity id, then work ids, then titles. A missing
 * step falls back to a pCloud-only filmography. Each catch rethrows cancellation, so the coroutine
 * can still be stopped.
 */
package com.miberix.miberix

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun loadFilmographyInBackground(
    actorName: String,
    originMovieTmdbId: String
): ActorFilmographyApi.Filmography? = withContext(Dispatchers.IO) {
    val cleanActorName = actorName.trim()
    // A blank name returns null before the pCloud request is launched.
    if (cleanActorName.isBlank()) return@withContext null

    // pCloud titles are fetched in parallel with the TMDB lookup
    val pCloudTitlesDeferred = async { ActorFilmographyApi.loadPCloudFilmographyTitles(cleanActorName) }

    // A TMDB failure is logged and becomes null, which sends control to the Wikidata path below.
    val tmdbFilmography = runCatching {
        ActorFilmographyApi.loadTmdbFilmography(cleanActorName, originMovieTmdbId)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        Log.w("DF_ACTOR_FILMOGRAPHY", "Filmographie TMDB indisponible pour $cleanActorName.", error)
    }.getOrNull()

    // Waits at most 750 ms for pCloud. On timeout the request is cancelled and an empty set is
    // used, so a slow pCloud delays the result by no more than that.
    val pCloudTitles = withTimeoutOrNull(750) { pCloudTitlesDeferred.await() }
        ?: run { pCloudTitlesDeferred.cancel(); emptySet() }
    if (tmdbFilmography != null) {
        // The signature is rebuilt from the merged titles, so it also covers the pCloud additions.
        val mergedTitles = tmdbFilmography.titles + pCloudTitles
        return@withContext tmdbFilmography.copy(
            titles = mergedTitles,
            signature = ActorFilmographyApi.buildSignature(tmdbFilmography.actorEntityId, mergedTitles)
        )
    }

    runCatching {
        // Because runCatching is inline, each return@withContext here exits the whole function
        // rather than just the lambda.
        val actorEntityId = ActorFilmographyApi.findActorEntityId(cleanActorName) ?: return@withContext ActorFilmographyApi.buildPCloudOnlyFilmography(cleanActorName, pCloudTitles)
        val workIds = ActorFilmographyApi.fetchActorWorkIds(actorEntityId) ?: return@withContext ActorFilmographyApi.buildPCloudOnlyFilmography(cleanActorName, pCloudTitles)

        if (workIds.isEmpty()) {
            Log.d("DF_ACTOR_FILMOGRAPHY", "Aucune œuvre Wikidata trouvée pour $cleanActorName ($actorEntityId).")
            return@withContext ActorFilmographyApi.buildPCloudOnlyFilmography(cleanActorName, pCloudTitles)
        }

        val titles = ActorFilmographyApi.fetchWorkTitles(workIds) ?: return@withContext ActorFilmographyApi.buildPCloudOnlyFilmography(cleanActorName, pCloudTitles)
        val allTitles = titles + pCloudTitles
        // In this chain, only this branch returns null. The earlier fallbacks return a pCloud-only
        // filmography even when pCloudTitles is empty.
        if (allTitles.isEmpty()) {
            Log.d("DF_ACTOR_FILMOGRAPHY", "Aucun titre exploitable trouvé pour $cleanActorName ($actorEntityId).")
            return@withContext null
        }

        val filmography = ActorFilmographyApi.Filmography(
            actorEntityId = actorEntityId,
            titles = allTitles,
            signature = ActorFilmographyApi.buildSignature(actorEntityId, allTitles)
        )
        Log.d("DF_ACTOR_FILMOGRAPHY", "Filmographie prête acteur=$cleanActorName qid=$actorEntityId oeuvres=${workIds.size} variantesTitres=${allTitles.size}")
        filmography
    }.onFailure { error ->
        if (error is CancellationException) throw error
        Log.w("DF_ACTOR_FILMOGRAPHY", "Filmographie Wikidata indisponible pour $cleanActorName.", error)
    }.recover { error ->
        if (error is CancellationException) throw error
        ActorFilmographyApi.buildPCloudOnlyFilmography(cleanActorName, pCloudTitles)
    }.getOrNull()
}
