/*
 * Holds one TV search hit as Gson reads it from JSON, with text fields null and numbers zero when
 * the JSON omits them.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbTvSearchResult(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("first_air_date") val firstAirDate: String? = null,
    @SerializedName("poster_path") val posterPath: String? = null,
    @SerializedName("popularity") val popularity: Double = 0.0
)
