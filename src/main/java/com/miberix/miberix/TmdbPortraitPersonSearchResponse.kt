/*
 * Models one Gson-parsed page of person-search results and its total page count.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

/**
 * Absent keys fall back to no results and a single page.
 */
private data class TmdbPortraitPersonSearchResponse(
    @SerializedName("results")
    val results: List<TmdbPortraitPersonSearchResult>? = emptyList(),
    @SerializedName("total_pages")
    val totalPages: Int = 1
)
