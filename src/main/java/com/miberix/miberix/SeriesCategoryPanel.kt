/*
 * Builds the left category panel for series: a search box above a lazy list whose rows are, in
 * order, Recently watched, Favorites, All, then one row per IPTV category. Rows report focus
 * through onSectionFocused and selection through onSectionSelected, and selecting clears a
 * non-blank search first. The caller owns the active section, the selected index and the list
 * state. Two caller counters, searchFocusRequest and focusRestoreRequest, each start a one-shot
 * effect when they change to a value above zero. Every row and the search box use focus properties
 * plus preview key handling to stop or redirect D-pad moves, sending Right to onMoveRightToContent
 * and Left to the left menu when one is given.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Clears the search query before reporting a selection, so picking a section also leaves search
 * results.
 */
internal fun selectCategory(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onSectionSelected: (SeriesCategoryType, Int) -> Unit,
    type: SeriesCategoryType,
    index: Int,
) {
    // The clear happens only for a non-blank query. For example, "" or "  " skips the call and
    // only onSectionSelected runs.
    if (searchQuery.isNotBlank()) onSearchQueryChange("")
    onSectionSelected(type, index)
}

/**
 * Focus restore is driven by focusRestoreRequest. The target comes from focusTargetSection and
 * focusTargetCategoryIndex, which default to the active section and index. When
 * requestFocusOnRestore is false, the list is still scrolled, focus is not moved, and
 * onFocusRestored is still called.
 */
@Composable
fun SeriesCategoryPanel(
    modifier: Modifier = Modifier,
    categories: List<XtreamCategory>,
    categoryCounts: Map<String, Int> = emptyMap(),
    activeSection: SeriesCategoryType,
    selectedCategoryIndex: Int,
    listState: LazyListState,
    recentCount: Int = 0,
    favoritesCount: Int = 0,
    allCount: Int = 0,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onSectionFocused: (SeriesCategoryType, Int) -> Unit = { _, _ -> },
    onSectionSelected: (SeriesCategoryType, Int) -> Unit,
    allFocusRequester: FocusRequester,
    leftMenuFocusRequester: FocusRequester? = null,
    rightContentFocusRequester: FocusRequester? = null,
    onMoveRightToContent: () -> Unit = {},
    searchFocusRequest: Int = 0,
    focusRestoreRequest: Int = 0,
    focusRestorationReady: Boolean = true,
    requestFocusOnRestore: Boolean = true,
    focusTargetSection: SeriesCategoryType = activeSection,
    focusTargetCategoryIndex: Int = selectedCategoryIndex,
    onFocusRestored: () -> Unit = {}
) {
    val language = LocalDomLanguageController.current.language
    val themeColor = domSeries

    // Same rule as the top-level selectCategory, bound to this call's searchQuery and callbacks.
    // Every row's onSelect goes through it.
    fun selectCategory(type: SeriesCategoryType, index: Int) {
        if (searchQuery.isNotBlank()) onSearchQueryChange("")
        onSectionSelected(type, index)
    }

    // One FocusRequester for the search box and one for the Recently watched row.
    // allFocusRequester comes from the caller, so it can focus the All row directly.
    val searchFocusRequester = remember { FocusRequester() }
    val recentFocusRequester = remember { FocusRequester() }
    // Shared requester attached to at most one row: Favorites (index 1) or the category row at
    // restoredIndex. It is what the restore effect focuses for any target other than 0 or 2.
    val categoryFocusRequester = remember { FocusRequester() }
    // Lazy-list index of the row that should carry categoryFocusRequester. It starts at 2, the All
    // row, which uses allFocusRequester, so at first no row carries the shared requester.
    var restoredIndex by remember { mutableIntStateOf(2) }
    // Last focusRestoreRequest value that finished restoring. It starts at 0, so any first request
    // above zero counts as new.
    var lastFocusRestoreRequest by remember { mutableIntStateOf(0) }
    // Seeded with the value present at first composition, so a request already pending when the
    // panel appears does not steal focus. Only later changes do.
    var lastSearchFocusRequest by remember { mutableIntStateOf(searchFocusRequest) }

    // Runs each time the counter changes. It waits 50 ms, then focuses the search box. A failure
    // from requestFocus is swallowed, so a requester that is not attached does not crash the
    // panel.
    LaunchedEffect(searchFocusRequest) {
        // Zero or negative values, and a value already handled, do nothing.
        if (searchFocusRequest <= 0 || searchFocusRequest == lastSearchFocusRequest) return@LaunchedEffect
        lastSearchFocusRequest = searchFocusRequest
        delay(50)
        try {
            searchFocusRequester.requestFocus()
        } catch (_: Throwable) {
        }
    }

    // The keys include readiness, the target and the category count, so a pending request is tried
    // again once data arrives or the target changes.
    LaunchedEffect(focusRestoreRequest, focusRestorationReady, focusTargetSection, focusTargetCategoryIndex, categories.size) {
        // lastFocusRestoreRequest is set only once the restore completes. A request skipped for
        // not being ready, or for an out-of-range index, or cancelled by a key change while it
        // waits, stays pending and is retried when a key changes.
        if (focusRestoreRequest <= 0 || focusRestoreRequest == lastFocusRestoreRequest) return@LaunchedEffect
        if (!focusRestorationReady) return@LaunchedEffect
        // A category target must exist. For example, index 4 with only 3 categories loaded waits
        // until categories.size grows.
        if (focusTargetSection == SeriesCategoryType.IPTV_CATEGORY && focusTargetCategoryIndex !in categories.indices) return@LaunchedEffect
        // Last lazy-list index: three fixed rows plus one per category. With 5 categories the
        // items run 0..7, so maxIndex is 7.
        val maxIndex = (categories.size + 2).coerceAtLeast(2)
        // Maps the section to its row. With focusTargetCategoryIndex 4, IPTV_CATEGORY gives 4 + 3
        // = 7.
        val unclampedTargetIndex = when (focusTargetSection) {
            SeriesCategoryType.RECENT -> 0
            SeriesCategoryType.FAVORITES -> 1
            SeriesCategoryType.ALL -> 2
            SeriesCategoryType.IPTV_CATEGORY -> focusTargetCategoryIndex + 3
        }
        val targetIndex = unclampedTargetIndex.coerceIn(0, maxIndex)
        // Setting this recomposes the list, so categoryFocusRequester moves onto the target row
        // before focus is requested below.
        restoredIndex = targetIndex
        val topSpacerOffset = 3
        // Scrolls so the target sits three rows below the first visible item, clamped at 0. Target
        // 10 scrolls to item 7, and targets 0 to 3 scroll to the top.
        val stableScrollIndex = (targetIndex - topSpacerOffset).coerceAtLeast(0)
        // Skips the scroll when the list is already exactly there, which avoids an extra layout
        // pass.
        if (listState.firstVisibleItemIndex != stableScrollIndex || listState.firstVisibleItemScrollOffset != 0) {
            listState.scrollToItem(stableScrollIndex, 0)
        }
        // Suspends until the target row is in the visible layout. Its focus modifier only exists
        // once the item is composed.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        }.first { it }
        // Waits two frames so the recomposition from the new restoredIndex can attach
        // categoryFocusRequester before focusing.
        withFrameNanos { }
        withFrameNanos { }
        if (requestFocusOnRestore) {
            // Rows 0 and 2 have their own requesters. Every other index, Favorites or a category,
            // uses the shared categoryFocusRequester attached through restoredIndex.
            when (targetIndex) {
                0 -> recentFocusRequester.requestFocus()
                2 -> allFocusRequester.requestFocus()
                else -> categoryFocusRequester.requestFocus()
            }
        }
        // Waits one more frame after the focus request, then marks the request done and notifies
        // the caller. If a key changes before this point, the effect is cancelled and the request
        // stays pending.
        withFrameNanos { }
        lastFocusRestoreRequest = focusRestoreRequest
        onFocusRestored()
    }

    // The panel is a fixed search box on top with a scrolling list below it. Only the list uses
    // listState.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xB30A1018))
            .border(1.dp, themeColor.copy(alpha = 0.20f), RoundedCornerShape(14.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Down from the search box goes to Recently watched. Left and Right follow the same menu
        // and content requesters as the rows.
        SeriesSearchBox(
            query = searchQuery,
            onQueryChange = onSearchQueryChange,
            themeColor = themeColor,
            focusRequester = searchFocusRequester,
            downFocusRequester = recentFocusRequester,
            leftMenuFocusRequester = leftMenuFocusRequester,
            rightContentFocusRequester = rightContentFocusRequester,
            onMoveRightToContent = onMoveRightToContent
        )

        Spacer(modifier = Modifier.height(6.dp))
        // Item order defines the indices used by the restore effect: 0 Recently, 1 Favorites, 2
        // All, 3 and up categories.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Up from the top row goes explicitly to the search box. upFocusRequester wins over
            // blockUp in SeriesCategoryRow.
            item {
                SeriesSystemCategoryItem(
                    title = language.domText(DomTextKey.RECENTLY_WATCHED),
                    count = recentCount.toString(),
                    isSelected = activeSection == SeriesCategoryType.RECENT,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = Modifier.focusRequester(recentFocusRequester),
                    blockUp = true,
                    blockDown = false,
                    upFocusRequester = searchFocusRequester,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(SeriesCategoryType.RECENT, 0) },
                    onSelect = { selectCategory(SeriesCategoryType.RECENT, 0) }
                )
            }
            // Favorites carries the shared requester only when it is the restore target, index 1.
            item {
                SeriesSystemCategoryItem(
                    title = language.domText(DomTextKey.FAVORITES_LABEL),
                    count = favoritesCount.toString(),
                    isSelected = activeSection == SeriesCategoryType.FAVORITES,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = if (restoredIndex == 1) Modifier.focusRequester(categoryFocusRequester) else Modifier,
                    blockUp = false,
                    blockDown = false,
                    upFocusRequester = null,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(SeriesCategoryType.FAVORITES, 0) },
                    onSelect = { selectCategory(SeriesCategoryType.FAVORITES, 0) }
                )
            }

            // When there are no categories, All is the last row and Down is blocked here.
            item {
                SeriesSystemCategoryItem(
                    title = language.domText(DomTextKey.ALL_LABEL),
                    count = allCount.toString(),
                    isSelected = activeSection == SeriesCategoryType.ALL,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = Modifier.focusRequester(allFocusRequester),
                    blockUp = false,
                    blockDown = categories.isEmpty(),
                    upFocusRequester = null,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(SeriesCategoryType.ALL, 0) },
                    onSelect = { selectCategory(SeriesCategoryType.ALL, 0) }
                )
            }

            // The index is part of the key, so two categories with the same trimmed id still get
            // unique keys in the LazyColumn.
            items(
                count = categories.size,
                key = { index -> "series-category-$index-${categories[index].category_id.trim()}" }
            ) { index ->
                val category = categories[index]
                // The count is looked up by category_id. A missing entry gives null, and no count
                // is shown for that row.
                SeriesIptvCategoryItem(
                    title = category.category_name,
                    count = categoryCounts[category.category_id],
                    isSelected = activeSection == SeriesCategoryType.IPTV_CATEGORY && selectedCategoryIndex == index,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = if (restoredIndex == index + 3) Modifier.focusRequester(categoryFocusRequester) else Modifier,
                    blockUp = false,
                    blockDown = index == categories.lastIndex,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(SeriesCategoryType.IPTV_CATEGORY, index) },
                    onSelect = { selectCategory(SeriesCategoryType.IPTV_CATEGORY, index) }
                )
            }
        }
    }
}

/**
 * A focusable box that holds a text field enabled only while editing. The first OK/Enter starts
 * editing and moves focus into the field. A second OK/Enter, Back, or losing focus leaves editing
 * and returns focus to the box.
 */
@Composable
private fun SeriesSearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    themeColor: Color,
    focusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val keyboardController = LocalSoftwareKeyboardController.current
    // isFocused drives the border and icon tint. isEditing enables the text field.
    var isFocused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }
    // Targets the inner text field. The outer focusRequester targets the box row.
    val searchInputFocusRequester = remember { FocusRequester() }

    // After entering edit mode, waits 80 ms and moves focus into the now-enabled text field.
    // Errors from requestFocus are ignored.
    LaunchedEffect(isEditing) {
        if (!isEditing) return@LaunchedEffect
        delay(80)
        try {
            searchInputFocusRequester.requestFocus()
        } catch (_: Throwable) {
        }
    }

    // Active only while editing: Back hides the keyboard and returns focus to the box instead of
    // leaving the screen.
    BackHandler(enabled = isEditing) {
        keyboardController?.hide()
        isEditing = false
        try {
            focusRequester.requestFocus()
        } catch (_: Throwable) {
        }
    }

    val animatedBorder by animateColorAsState(
        if (isFocused) {
            themeColor.copy(alpha = 0.55f)
        } else {
            Color.White.copy(alpha = 0.18f)
        },
        tween(180),
        label = "seriesSearchBorder"
    )

    // The focusRequester comes before focusable in the chain, so requests for the search box land
    // on this row, not on the inner field.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .focusRequester(focusRequester)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF121827).copy(alpha = 0.92f))
            .border(1.dp, animatedBorder, RoundedCornerShape(10.dp))
            .focusProperties {
                // Up is cancelled because nothing sits above the search box.
                up = FocusRequester.Cancel
                down = downFocusRequester
                left = leftMenuFocusRequester ?: FocusRequester.Default
                // When a content requester is given, default Right moves are cancelled. Moving
                // right is left to the key handler's onMoveRightToContent.
                right = rightContentFocusRequester?.let { FocusRequester.Cancel } ?: FocusRequester.Default
            }
            .onFocusChanged {
                // hasFocus is true while the inner text field holds focus. The box stays
                // highlighted while editing, and leaving the whole box ends editing.
                isFocused = it.hasFocus
                if (!it.hasFocus) isEditing = false
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // As a preview handler on the parent, this sees keys before the focused text field
                // does.
                when (event.key) {
                    // Toggles editing. Ending it hides the keyboard and refocuses the box, which
                    // disables the field again.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        if (isEditing) {
                            keyboardController?.hide()
                            isEditing = false
                            focusRequester.requestFocus()
                        } else {
                            isEditing = true
                        }
                        true
                    }
                    Key.DirectionRight -> {
                        // While editing, Right is not consumed, so the text field can move its
                        // cursor.
                        if (isEditing) return@onPreviewKeyEvent false
                        onMoveRightToContent()
                        true
                    }
                    Key.DirectionLeft -> {
                        // While editing, or with no left menu, Left falls through to normal
                        // handling.
                        if (isEditing || leftMenuFocusRequester == null) return@onPreviewKeyEvent false
                        leftMenuFocusRequester.requestFocus()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .padding(start = 8.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (isFocused) themeColor.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.72f)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder is drawn under the field in the same Box only while the query is
            // blank.
            if (query.isBlank()) {
                Text(
                    text = language.domText(DomTextKey.SEARCH_SERIES_PLACEHOLDER),
                    color = Color.White.copy(alpha = 0.48f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // With enabled false, the field cannot take focus or input. That keeps D-pad focus on
            // the box until editing starts.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchInputFocusRequester),
                enabled = isEditing,
                textStyle = TextStyle(
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                ),
                singleLine = true,
                cursorBrush = SolidColor(themeColor)
            )
        }
    }
}

/**
 * Adapter for the three fixed rows. The count is passed as text and shown as is.
 */
@Composable
private fun SeriesSystemCategoryItem(
    title: String,
    count: String,
    isSelected: Boolean,
    themeColor: Color,
    focusColor: Color,
    modifier: Modifier = Modifier,
    blockUp: Boolean,
    blockDown: Boolean,
    upFocusRequester: FocusRequester? = null,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
    onFocused: () -> Unit,
    onSelect: () -> Unit
) {
    SeriesCategoryRow(
        title = title,
        count = count,
        isSelected = isSelected,
        themeColor = themeColor,
        focusColor = focusColor,
        modifier = modifier,
        blockUp = blockUp,
        blockDown = blockDown,
        upFocusRequester = upFocusRequester,
        leftMenuFocusRequester = leftMenuFocusRequester,
        rightContentFocusRequester = rightContentFocusRequester,
        onMoveRightToContent = onMoveRightToContent,
        onFocused = onFocused,
        onSelect = onSelect
    )
}

/**
 * Adapter for category rows. A null count becomes an empty string, which hides the count.
 */
@Composable
internal fun SeriesIptvCategoryItem(
    title: String,
    count: Int?,
    isSelected: Boolean,
    themeColor: Color,
    focusColor: Color,
    modifier: Modifier = Modifier,
    blockUp: Boolean,
    blockDown: Boolean,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
    onFocused: () -> Unit,
    onSelect: () -> Unit
) {
    SeriesCategoryRow(
        title = title,
        count = count?.toString().orEmpty(),
        isSelected = isSelected,
        themeColor = themeColor,
        focusColor = focusColor,
        modifier = modifier,
        blockUp = blockUp,
        blockDown = blockDown,
        upFocusRequester = null,
        leftMenuFocusRequester = leftMenuFocusRequester,
        rightContentFocusRequester = rightContentFocusRequester,
        onMoveRightToContent = onMoveRightToContent,
        onFocused = onFocused,
        onSelect = onSelect
    )
}

/**
 * One focusable, clickable list row. Its colours reflect focus and selection. D-pad keys are
 * handled here, and focus changes are reported through onFocused.
 */
@Composable
private fun SeriesCategoryRow(
    title: String,
    count: String,
    isSelected: Boolean,
    themeColor: Color,
    focusColor: Color,
    modifier: Modifier = Modifier,
    blockUp: Boolean,
    blockDown: Boolean,
    upFocusRequester: FocusRequester? = null,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
    onFocused: () -> Unit,
    onSelect: () -> Unit
) {
    // Tracks the row's own focus. Focus takes precedence over selection for the background and the
    // bar colour.
    var isFocused by remember { mutableStateOf(false) }
    val bgColor by animateColorAsState(
        targetValue = when {
            isFocused -> focusColor.copy(alpha = 0.12f)
            isSelected -> Color.White.copy(alpha = 0.10f)
            else -> Color.Transparent
        },
        animationSpec = tween(160),
        label = "seriesCategoryBg"
    )
    val borderColor by animateColorAsState(
        targetValue = if (isFocused) focusColor.copy(alpha = 0.55f) else Color.Transparent,
        animationSpec = tween(160),
        label = "seriesCategoryBorder"
    )
    // Text is white when the row is selected or focused, otherwise a dimmer grey.
    val textColor by animateColorAsState(
        targetValue = if (isSelected || isFocused) Color.White else Color(0xFFBFC3CC),
        animationSpec = tween(160),
        label = "seriesCategoryText"
    )

    // A remembered interaction source, with indication null below, gives clicks no ripple. Focus
    // styling comes only from the colours above.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(8.dp))
            .focusProperties {
                // An explicit up target replaces blockUp. Without either, Up uses default focus
                // search.
                when {
                    upFocusRequester != null -> up = upFocusRequester
                    blockUp -> up = FocusRequester.Cancel
                }
                // Down is cancelled only on the last row. Otherwise default focus search applies.
                if (blockDown) down = FocusRequester.Cancel
                left = leftMenuFocusRequester ?: FocusRequester.Default
                // With a content requester present, default Right moves are cancelled. The key
                // handler below calls onMoveRightToContent instead.
                right = rightContentFocusRequester?.let { FocusRequester.Cancel } ?: FocusRequester.Default
            }
            .onFocusChanged {
                // isFocused, not hasFocus, is used because the row has no focusable children.
                // onFocused fires on each gain of focus.
                isFocused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Returning blockUp consumes Up when it is blocked, so focus stays. Otherwise
                    // false lets focus search move.
                    Key.DirectionUp -> {
                        if (upFocusRequester != null) {
                            upFocusRequester.requestFocus()
                            true
                        } else {
                            blockUp
                        }
                    }
                    // Consumes Down only when blocked, which matches the focusProperties rule
                    // above.
                    Key.DirectionDown -> blockDown
                    Key.DirectionLeft -> {
                        if (leftMenuFocusRequester != null) {
                            leftMenuFocusRequester.requestFocus()
                            true
                        } else {
                            false
                        }
                    }
                    // Right is always consumed, even with no content requester. Moving to content
                    // is the callback's job.
                    Key.DirectionRight -> {
                        onMoveRightToContent()
                        true
                    }
                    // OK/Enter and clicks both call onSelect, which clears any search and selects
                    // the section.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        onSelect()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onSelect() }
            )
            .padding(start = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        when {
                            isFocused -> focusColor.copy(alpha = 0.75f)
                            isSelected -> themeColor
                            else -> Color.Transparent
                        }
                    )
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = title,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // A blank count shows no number. A 1 dp box takes its place in the SpaceBetween row.
        if (count.isNotBlank()) {
            Text(
                text = count,
                color = if (isSelected || isFocused) Color.White.copy(alpha = 0.86f) else Color(0xFFAAAAAA),
                fontSize = 12.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier.padding(start = 8.dp)
            )
        } else {
            Box(modifier = Modifier.width(1.dp).height(1.dp))
        }
    }
}
