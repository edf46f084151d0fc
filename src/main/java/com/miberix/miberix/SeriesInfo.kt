package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin emits a no-arg constructor and Gson keeps these defaults
 * for absent keys. An explicit JSON null still yields null, even for name.
 */
data class SeriesInfo(
    @SerializedName("name") val name: String = "",
    @SerializedName("cover") val cover: String? = "",
    @SerializedName("plot") val plot: String? = "", // Description de la série
    @SerializedName("cast") val cast: String? = "", // Distribution
    @SerializedName("director") val director: String? = "", // Réalisateur
    @SerializedName("genre") val genre: String? = "", // Genre(s)
    @SerializedName("releaseDate") val releaseDate: String? = "", // Date de sortie
    @SerializedName("rating") val rating: String? = "", // Note
    @SerializedName("rating_5based") val rating5Based: String? = "", // Note sur 5
    @SerializedName("backdrop_path") val backdropPath: List<String>? = emptyList(), // Images de fond
    @SerializedName("youtube_trailer") val youtubeTrailer: String? = "", // Trailer YouTube
    @SerializedName("country") val country: String? = ""
)
