/*
 * Gson model of one episode in a series response; every parameter has a default, so a missing JSON
 * key keeps that default, and info is read through its own adapter.
 */
package com.miberix.miberix

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class SeriesEpisode(
    @SerializedName("id") val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "",
    @SerializedName("season") val season: Int = 0,
    @SerializedName("info")
    @JsonAdapter(SeriesEpisodeInfoJsonAdapter::class)
    val info: SeriesEpisodeInfo? = null
)
