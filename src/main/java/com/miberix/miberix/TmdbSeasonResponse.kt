/*
 * Gson fills this from a season's JSON; "episodes" stays an empty list when the field is absent.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbSeasonResponse(
    @SerializedName("episodes") val episodes: List<TmdbSeasonEpisodeResponse> = emptyList()
)
