/*
 * Decides whether an item with a given category ID may be shown, and applies that test to lists of
 * categories, channels, movies and series.
 */
package com.miberix.miberix

data class DomParentalContentPolicy(
    val locked: Boolean,
    val blockedCategoryIds: Set<String>,
    val knownCategoryIds: Set<String>,
    val classificationReady: Boolean,
    val unclassifiedMode: DomParentalUnclassifiedMode
) {
    fun allows(categoryId: String?): Boolean {
        if (!locked) return true
        // While locked, nothing passes until classification is ready.
        if (!classificationReady) return false

        val normalized = DomParentalClassifier.normalizeCategoryId(categoryId)
        if (normalized in blockedCategoryIds) return false

        return when (unclassifiedMode) {
            DomParentalUnclassifiedMode.ALLOW -> true
            // In BLOCK mode, an ID missing from the category list is hidden, such as a null ID
            // that normalizes to "0" when there is no "0" category.
            DomParentalUnclassifiedMode.BLOCK -> normalized in knownCategoryIds
        }
    }

    fun filterCategories(categories: List<XtreamCategory>): List<XtreamCategory> =
        categories.filter { allows(it.category_id) }

    fun filterChannels(channels: List<XtreamChannel>): List<XtreamChannel> =
        channels.filter { allows(it.category_id) }

    fun filterMovies(movies: List<XtreamMovie>): List<XtreamMovie> =
        movies.filter { allows(it.category_id) }

    fun filterSeries(series: List<XtreamSeries>): List<XtreamSeries> =
        series.filter { allows(it.category_id) }
}
