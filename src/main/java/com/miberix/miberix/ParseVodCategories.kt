/*
 * Reads the VOD category list from a response, giving an empty list for HTTP errors or a JSON null
 * body.
 */
package com.miberix.miberix

import android.util.Log
import com.google.gson.reflect.TypeToken
import okhttp3.Response

private fun parseVodCategories(response: Response): List<XtreamCategory> {
    // A missing body defaults to an empty JSON array.
    val body = response.body?.string() ?: "[]"
    Log.d(
        "DOMPLAYER_MOVIES",
        "getVodCategories code=${response.code} size=${body.length}"
    )
    if (!response.isSuccessful) return emptyList()
    val type = object : TypeToken<List<XtreamCategory>>() {}.type
    // Gson returns null for a literal null body.
    return XtreamMoviesApi.gson.fromJson<List<XtreamCategory>?>(body, type)
        ?: emptyList()
}
