/*
 * TMDB movie search reply for Gson; an absent results key leaves an empty list.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbMovieSearchResponse(
    @SerializedName("results") val results: List<TmdbMovieSearchResult> = emptyList()
)
