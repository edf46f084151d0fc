package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * All fields are nullable, so a member lacking any key still parses.
 */
internal data class TmdbAggregateCastMember(
    @SerializedName("name") val name: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
    @SerializedName("profile_path") val profilePath: String? = null,
)
