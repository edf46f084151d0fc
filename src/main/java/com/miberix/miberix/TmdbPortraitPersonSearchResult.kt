/*
 * Carries the numeric id of one person-search hit parsed from JSON.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * A missing id defaults to zero.
 */
internal data class TmdbPortraitPersonSearchResult(
    @SerializedName("id")
    val id: Int = 0
)
