/*
 * Forwards the captured query, callbacks and index to selectCategory with type IPTV_CATEGORY. All
 * of these values are fixed when the object is constructed.
 */
package com.miberix.miberix

private class SeriesCategoryPanelSelectCategoryAction(
    private val index: Int,
    private val searchQuery: String,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSectionSelected: (SeriesCategoryType, Int) -> Unit,
) : () -> Unit {
    override fun invoke() = selectCategory(
        searchQuery = searchQuery,
        onSearchQueryChange = onSearchQueryChange,
        onSectionSelected = onSectionSelected,
        type = SeriesCategoryType.IPTV_CATEGORY,
        index = index,
    )
}
