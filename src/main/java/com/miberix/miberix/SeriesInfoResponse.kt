/*
 * Gson-mapped reply for series details, holding seasons, an optional info block and episode lists
 * grouped under string keys.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

data class SeriesInfoResponse(
    @SerializedName("seasons") val seasons: List<SeriesSeason> = emptyList(),
    @SerializedName("info") val info: SeriesInfo? = null,
    @SerializedName("episodes") val episodes: Map<String, List<SeriesEpisode>> = emptyMap(),
)
