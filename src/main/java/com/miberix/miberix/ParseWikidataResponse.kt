/*
 * Turns one Wikidata HTTP response into a JSON object, or null when the status fails, the body is
 * missing, blank or not an object, or the API reports an error.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response

private fun parseWikidataResponse(response: Response, attemptIndex: Int): JsonObject? {
    if (!response.isSuccessful) {
        // attemptIndex is zero-based, so index 0 logs as attempt 1/3.
        Log.w(
            "DF_ACTOR_FILMOGRAPHY",
            "Wikidata HTTP ${response.code}, tentative ${attemptIndex + 1}/3.",
        )
        return null
    }
    val rawBody = response.body?.string() ?: return null
    if (rawBody.isBlank()) return null
    val parsed = JsonParser.parseString(rawBody)
        .takeIf { it.isJsonObject }
        ?.asJsonObject
    // Only object bodies reach the error check; a non-null code from the helper rejects the
    // response.
    val error = parsed?.let(ActorFilmographyApi::wikidataApiErrorCode)
    if (error != null) {
        Log.w(
            "DF_ACTOR_FILMOGRAPHY",
            "Wikidata API error=$error, tentative ${attemptIndex + 1}/3.",
        )
        return null
    }
    return parsed
}
