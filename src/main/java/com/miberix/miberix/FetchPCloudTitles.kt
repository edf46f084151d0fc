/*
 * Delegates loading an actor's pCloud filmography titles to ActorFilmographyApi.
 */
package com.miberix.miberix

private suspend fun fetchPCloudTitles(
    cleanActorName: String
): Set<ActorFilmographyApi.FilmTitle> = ActorFilmographyApi.loadPCloudFilmographyTitles(cleanActorName)
