/*
 * Yields an empty set for a failed response or a blank body. Otherwise it parses the body as JSON
 * and hands it to the title extractor.
 */
package com.miberix.miberix

import com.google.gson.JsonParser
import okhttp3.Response

internal suspend fun loadPCloudFilmographyTitles(response: Response): Set<ActorFilmographyApi.FilmTitle> {
    if (!response.isSuccessful) return emptySet()
    val rawBody = response.body?.string()?.takeIf { it.isNotBlank() } ?: return emptySet()
    val payload = JsonParser.parseString(rawBody)
    return ActorFilmographyApi.extractPCloudFilmographyTitles(payload)
}
