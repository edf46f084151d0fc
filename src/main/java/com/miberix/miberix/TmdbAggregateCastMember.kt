package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a member lacking any key still parses.
 */
internal data class TmdbAggregateCastMember(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null,
)
