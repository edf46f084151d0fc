package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * movie/{id}/credits: its cast entries carry the same name, original_name and profile_path keys
 * as the aggregate credits of a series. Defaults to an empty list when the cast key is absent.
 */
internal data class TmdbMovieCreditsResponse(
    @SerializedName("cast") val cast: List<TmdbAggregateCastMember> = emptyList(),
)
