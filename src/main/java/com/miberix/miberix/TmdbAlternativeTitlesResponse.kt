/*
 * Holds alternative titles read from the JSON key results, an empty list by default.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbAlternativeTitlesResponse(
    @SerializedName("results") val results: List<TmdbAlternativeTitle> = emptyList(),
)
