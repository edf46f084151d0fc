package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * One series of get_series. Every field has a default, so Gson keeps these values for absent
 * keys; a missing category becomes "0" like in the streamed reader.
 */
data class XtreamSeries(
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("series_id") val series_id: Int = 0,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("releaseDate") val releaseDate: String? = null,
    @SerializedName("last_modified") val last_modified: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("rating_5based") val rating_5based: String? = null,
    @SerializedName("backdrop_path") val backdropPath: List<String> = emptyList(),
    @SerializedName("youtube_trailer") val youtubeTrailer: String? = null,
    @SerializedName("episode_run_time") val episodeRunTime: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("category_id") val category_id: String = "0"
)
