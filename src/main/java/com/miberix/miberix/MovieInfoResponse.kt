/*
 * Wraps a movie details response, parsing "info" as MovieInfo and keeping movie_data as raw JSON.
 */
package com.miberix.miberix

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class MovieInfoResponse(
    @SerializedName("info") val info: MovieInfo? = null,
    @SerializedName(value = "movie_data", alternate = ["movieData"]) val movieData: JsonElement? = null
)
