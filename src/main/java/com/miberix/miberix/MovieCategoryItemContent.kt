/*
 * Renders one IPTV category row of a lazy list by taking the category at the given index, its
 * count from categoryCounts keyed by category_id, and a focus requester, then handing them to
 * MovieIptvCategoryItem. The focus and select callbacks are built for each row as small objects
 * that capture the row index, so every row reports itself under IPTV_CATEGORY.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

internal class MovieCategoryItemContent(
    private val items: List<XtreamCategory>,
    private val categoryCounts: Map<String, Int>,
    private val activeSection: MovieCategoryType,
    private val selectedCategoryIndex: Int,
    private val liveBlue: Color,
    private val categoryFocusRequesters: List<FocusRequester>,
    private val allFocusRequester: FocusRequester,
    private val leftMenuFocusRequester: FocusRequester,
    private val rightContentFocusRequester: FocusRequester,
    private val onMoveRightToContent: () -> Unit,
    private val onSectionFocused: (MovieCategoryType, Int) -> Unit,
    private val searchQuery: String,
    private val onSearchQueryChange: (String) -> Unit,
    private val onSectionSelected: (MovieCategoryType, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val name = category.category_name
        // The count is null when the category_id has no entry in the map.
        val count = categoryCounts[category.category_id]
        // A row is highlighted only while the IPTV section is active, so a matching index left
        // over from another section marks nothing.
        val isSelected = activeSection == com.miberix.miberix.MovieCategoryType.IPTV_CATEGORY && selectedCategoryIndex == index
        // Falls back to the shared allFocusRequester when the requester list is shorter than
        // items.
        val requester = categoryFocusRequesters.getOrNull(index) ?: allFocusRequester
        MovieIptvCategoryItem(
            title = name,
            count = count,
            isSelected = isSelected,
            themeColor = liveBlue,
            focusColor = liveBlue,
            modifier = Modifier.focusRequester(requester),
            leftMenuFocusRequester = leftMenuFocusRequester,
            rightContentFocusRequester = rightContentFocusRequester,
            onMoveRightToContent = onMoveRightToContent,
            onFocused = MovieCategoryFocusCallback(onSectionFocused, index),
            onSelect = MovieCategorySelectCallback(index, searchQuery, onSearchQueryChange, onSectionSelected)
        )
    }
}
