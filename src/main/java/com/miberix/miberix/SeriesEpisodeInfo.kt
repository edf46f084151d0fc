/*
 * Gson model of an episode's optional details; every field is nullable, so an explicit JSON null
 * replaces the empty-string default.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

data class SeriesEpisodeInfo(
    @SerializedName("movie_image") val movieImage: String? = "",
    @SerializedName("plot") val plot: String? = "",
    @SerializedName("duration") val duration: String? = "",
    @SerializedName("rating") val rating: String? = "",
    @SerializedName("releasedate") val releaseDate: String? = ""
)
