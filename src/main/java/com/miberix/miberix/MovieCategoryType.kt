/*
 * Sections of the movie category panel; IPTV_CATEGORY is paired with a category index.
 */
package com.miberix.miberix

enum class MovieCategoryType {
    RECENT,
    FAVORITES,
    ALL,
    IPTV_CATEGORY
}
