/*
 * Suspends until the given deferred finishes, then returns its pCloud title set.
 */
package com.miberix.miberix

import kotlinx.coroutines.Deferred

private suspend fun awaitPCloudTitles(
    pCloudTitlesDeferred: Deferred<Set<ActorFilmographyApi.FilmTitle>>
): Set<ActorFilmographyApi.FilmTitle> = pCloudTitlesDeferred.await()
