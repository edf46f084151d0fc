/*
 * Holds the cast list read from the JSON key cast, empty by default.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbAggregateCreditsResponse(
    @SerializedName("cast") val cast: List<TmdbAggregateCastMember> = emptyList(),
)
