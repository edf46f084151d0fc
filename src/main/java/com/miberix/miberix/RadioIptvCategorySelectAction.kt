/*
 * On selection, passes the row's index, the search query captured at construction and both
 * callbacks to selectCategory as an IPTV_CATEGORY choice.
 */
package com.miberix.miberix

private class RadioIptvCategorySelectAction(
    private val index: Int,
    private val searchQuery: String,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSectionSelected: (RadioCategoryType, Int) -> Unit
) : (() -> Unit) {
            override fun invoke() = selectCategory(searchQuery, onSearchQueryChange, onSectionSelected, RadioCategoryType.IPTV_CATEGORY, index)
        }
