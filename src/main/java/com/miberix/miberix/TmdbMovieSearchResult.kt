/*
 * One TMDB movie search hit read by Gson; every field has a default, so absent keys give id and
 * popularity 0 and the text fields null.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbMovieSearchResult(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("title") val title: String? = null,
    @SerializedName("original_title") val originalTitle: String? = null,
    @SerializedName("release_date") val releaseDate: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("popularity") val popularity: Double = 0.0
)
