/*
 * Holds one episode of a season response as Gson maps it; episodeNumber falls back to 0 and other
 * fields to null when missing.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbSeasonEpisodeResponse(
    @SerializedName("episode_number") val episodeNumber: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("overview") val overview: String? = null,
    @SerializedName("still_path") val stillPath: String? = null,
    @SerializedName("runtime") val runtime: Int? = null
)
