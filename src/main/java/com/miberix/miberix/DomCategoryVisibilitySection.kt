/*
 * Lists the four catalog sections whose hidden categories are stored, giving each a storage value
 * and a catalog section name.
 */
package com.miberix.miberix

enum class DomCategoryVisibilitySection(
    val storageValue: String,
    internal val catalogSection: String,
) {
    LIVE(storageValue = "live", catalogSection = "live"),
    MOVIES(storageValue = "movies", catalogSection = "movies"),
    SERIES(storageValue = "series", catalogSection = "series"),
    RADIOS(storageValue = "radios", catalogSection = "radios"),
}
