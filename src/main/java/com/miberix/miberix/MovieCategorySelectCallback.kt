/*
 * Handles a click on an IPTV category row by passing the captured query, callbacks, IPTV_CATEGORY
 * and row index to movieCategoryPanelSelectCategory.
 */
package com.miberix.miberix

internal class MovieCategorySelectCallback(
    private val index: Int,
    private val searchQuery: String,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSectionSelected: (MovieCategoryType, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        movieCategoryPanelSelectCategory(
            searchQuery,
            onSearchQueryChange,
            onSectionSelected,
            com.miberix.miberix.MovieCategoryType.IPTV_CATEGORY,
            index
        )
    }
}
