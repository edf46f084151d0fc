/*
 * Holds one alternative title read from the JSON key title, null by default.
 */
package com.miberix.miberix

import com.google.gson.annotations.SerializedName

internal data class TmdbAlternativeTitle(
    @SerializedName("title") val title: String? = null,
)
