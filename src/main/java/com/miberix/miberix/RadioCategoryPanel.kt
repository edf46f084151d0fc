/*
 * Draws a remote-driven radio side panel: a search box above a lazy list that holds three fixed
 * rows (recent, favorites, all) and then one row per IPTV category. Every row and the search box
 * send D-pad left to the left-menu requester and D-pad right to onMoveRightToContent. Rows report
 * focus and selection upward as a section type plus a category index. A LaunchedEffect serves
 * numbered focus-restore requests. It hides the list, scrolls it to the target row and waits until
 * that row is laid out and attached. It then focuses the row and calls onFocusRestored. The search
 * box has a navigation mode and an editing mode: a confirm key enters editing, and Back or loss of
 * focus leaves it.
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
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

@Composable
fun RadioCategoryPanel(
    modifier: Modifier = Modifier,
    categories: List<XtreamCategory>,
    categoryCounts: Map<String, Int> = emptyMap(),
    activeSection: RadioCategoryType,
    selectedCategoryIndex: Int,
    recentCount: Int = 0,
    favoritesCount: Int = 0,
    allCount: Int = 0,
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},
    onSectionFocused: (RadioCategoryType, Int) -> Unit = { _, _ -> },
    onSectionSelected: (RadioCategoryType, Int) -> Unit,
    allFocusRequester: FocusRequester,
    leftMenuFocusRequester: FocusRequester? = null,
    rightContentFocusRequester: FocusRequester? = null,
    onMoveRightToContent: () -> Unit = {},
    focusRestoreRequest: Int = 0,
    focusRestorationReady: Boolean = true,
    focusTargetSection: RadioCategoryType = activeSection,
    focusTargetCategoryIndex: Int = selectedCategoryIndex,
    onFocusRestored: () -> Unit = {}
) {
    val language = LocalDomLanguageController.current.language
    val themeColor = Color(0xFF0A84FF)
    val themeBorder = Color(0xFF0A84FF)
    val listState = rememberLazyListState()
    val searchFocusRequester = remember { FocusRequester() }
    val recentFocusRequester = remember { FocusRequester() }
    val restoredCategoryFocusRequester = remember { FocusRequester() }
    // Requests at or below 0 are ignored, and so is a value equal to the last one handled. A
    // caller triggers a new restore by passing a positive number it has not used before.
    var lastHandledFocusRestoreRequest by remember { mutableIntStateOf(0) }
    // Only one row carries restoredCategoryFocusRequester at a time: the row whose list index
    // equals this value. The start value of 2 is the "all" row, which uses allFocusRequester
    // instead, so at first no row carries it.
    var restoredTargetListIndex by remember { mutableIntStateOf(2) }
    // Starts hidden when a restore is pending, so the list is not shown at scroll 0 before
    // jumping. The restore's finally block, or a target not in the loaded list, makes it visible.
    var categoryListVisible by remember { mutableStateOf(focusRestoreRequest <= 0) }

    // A change to any key cancels the running restore and starts it again with the new values. The
    // categories.size key lets a pending IPTV target be retried once more categories load.
    LaunchedEffect(focusRestoreRequest, focusRestorationReady, focusTargetSection, focusTargetCategoryIndex, categories.size) {
        if (focusRestoreRequest <= 0 || focusRestoreRequest == lastHandledFocusRestoreRequest) return@LaunchedEffect
        // While the caller reports not ready, the request waits without hiding the list.
        if (!focusRestorationReady) return@LaunchedEffect
        if (focusTargetSection == RadioCategoryType.IPTV_CATEGORY) {
            // A target beyond the loaded categories stays pending, but the list is shown meanwhile.
            if (focusTargetCategoryIndex < 0 || focusTargetCategoryIndex >= categories.size) {
                categoryListVisible = true
                return@LaunchedEffect
            }
        }
        // The request is marked handled only once the restore completes. An early return or a
        // cancellation leaves it pending so a later key change can retry it.
        // This is the index of the last list item: three fixed rows plus the categories. With 5
        // categories the items are 0..7, so the max is 7. With none it is 2, the "all" row.
        val maxListIndex = maxOf(categories.size + 2, 2)
        // List positions: 0 = recent, 1 = favorites, 2 = all, 3+ = IPTV categories
        val targetListIndex = (
            when (focusTargetSection) {
                RadioCategoryType.RECENT -> 0
                RadioCategoryType.FAVORITES -> 1
                RadioCategoryType.ALL -> 2
                RadioCategoryType.IPTV_CATEGORY -> focusTargetCategoryIndex + 3
            }
            ).coerceIn(0, maxListIndex)
        // Setting this recomposes the list so that the shared requester moves onto the target row
        // before it is asked for focus.
        restoredTargetListIndex = targetListIndex
        try {
            categoryListVisible = false
            // The list is only scrolled when the target is off screen. scrollToItem with offset 0
            // puts the target at the top of the viewport.
            if (listState.layoutInfo.visibleItemsInfo.none { it.index == targetListIndex }) {
                listState.scrollToItem(targetListIndex, 0)
            }
            // Suspends until layout reports the target among the visible items; first returns on
            // the first true value.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.any { it.index == targetListIndex } }.first { it }
            // The frame waits give the recomposition from restoredTargetListIndex time to attach
            // the requester to the row before requestFocus runs.
            withFrameNanos { }
            withFrameNanos { }
            // Recent and "all" always carry their own requesters. Favorites (1) and IPTV rows (3
            // and up) receive the shared restore requester only while they are the target.
            when (targetListIndex) {
                0 -> recentFocusRequester.requestFocus()
                2 -> allFocusRequester.requestFocus()
                else -> restoredCategoryFocusRequester.requestFocus()
            }
            withFrameNanos { }
            // The request is recorded as handled before onFocusRestored runs, so a recomposition
            // caused by the callback does not restore again.
            lastHandledFocusRestoreRequest = focusRestoreRequest
            onFocusRestored()
        } finally {
            // The list becomes visible again whether the restore finished, was cancelled by a key
            // change or threw.
            categoryListVisible = true
        }
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xB30A1018))
            .border(1.dp, themeColor.copy(alpha = 0.2f), RoundedCornerShape(14.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Pressing down from the search box goes straight to the recent row, the first list item.
        RadioSearchBox(
            query = searchQuery,
            onQueryChange = onSearchQueryChange,
            themeColor = themeColor,
            focusRequester = searchFocusRequester,
            downFocusRequester = recentFocusRequester,
            leftMenuFocusRequester = leftMenuFocusRequester,
            rightContentFocusRequester = rightContentFocusRequester,
            onMoveRightToContent = onMoveRightToContent
        )
        Spacer(Modifier.height(6.dp))
        // Alpha hides the list but keeps it composed and laid out. The restore needs this, because
        // it waits on layoutInfo and on attached focus requesters.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (categoryListVisible) 1f else 0f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The recent row sets both blockUp and an upFocusRequester. RadioCategoryRow lets the
            // requester win, so pressing up moves to the search box.
            item {
                RadioSystemCategoryItem(
                    title = language.domText(DomTextKey.RECENTLY_WATCHED),
                    count = recentCount.toString(),
                    isSelected = activeSection == RadioCategoryType.RECENT,
                    themeColor = themeColor,
                    focusColor = themeBorder,
                    modifier = Modifier.focusRequester(recentFocusRequester),
                    blockUp = true,
                    blockDown = false,
                    upFocusRequester = searchFocusRequester,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(RadioCategoryType.RECENT, 0) },
                    onSelect = {
                        if (searchQuery.isNotBlank()) onSearchQueryChange("")
                        onSectionSelected(RadioCategoryType.RECENT, 0)
                    }
                )
            }
            item {
                RadioSystemCategoryItem(
                    title = language.domText(DomTextKey.FAVORITES_LABEL),
                    count = favoritesCount.toString(),
                    isSelected = activeSection == RadioCategoryType.FAVORITES,
                    themeColor = themeColor,
                    focusColor = themeBorder,
                    modifier = if (restoredTargetListIndex == 1) Modifier.focusRequester(restoredCategoryFocusRequester) else Modifier,
                    blockUp = false,
                    blockDown = false,
                    upFocusRequester = null,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(RadioCategoryType.FAVORITES, 0) },
                    onSelect = {
                        if (searchQuery.isNotBlank()) onSearchQueryChange("")
                        onSectionSelected(RadioCategoryType.FAVORITES, 0)
                    }
                )
            }
            item {
                RadioSystemCategoryItem(
                    title = language.domText(DomTextKey.ALL_LABEL),
                    count = allCount.toString(),
                    isSelected = activeSection == RadioCategoryType.ALL,
                    themeColor = themeColor,
                    focusColor = themeBorder,
                    modifier = Modifier.focusRequester(allFocusRequester),
                    blockUp = false,
                    blockDown = categories.isEmpty(),
                    upFocusRequester = null,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(RadioCategoryType.ALL, 0) },
                    onSelect = {
                        if (searchQuery.isNotBlank()) onSearchQueryChange("")
                        onSectionSelected(RadioCategoryType.ALL, 0)
                    }
                )
            }
            // LazyColumn needs unique keys, so category_id must be unique within categories. A
            // category missing from categoryCounts gets a null count, which becomes a blank count.
            itemsIndexed(categories, key = { _, category -> category.category_id }) { index, category ->
                RadioIptvCategoryItem(
                    title = category.category_name,
                    count = categoryCounts[category.category_id],
                    isSelected = activeSection == RadioCategoryType.IPTV_CATEGORY && selectedCategoryIndex == index,
                    themeColor = themeColor,
                    focusColor = themeBorder,
                    modifier = if (restoredTargetListIndex == index + 3) Modifier.focusRequester(restoredCategoryFocusRequester) else Modifier,
                    blockUp = false,
                    blockDown = index == categories.lastIndex,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(RadioCategoryType.IPTV_CATEGORY, index) },
                    onSelect = {
                        if (searchQuery.isNotBlank()) onSearchQueryChange("")
                        onSectionSelected(RadioCategoryType.IPTV_CATEGORY, index)
                    }
                )
            }
        }
    }
}

/**
 * The outer focusable Row handles navigation. The inner BasicTextField is enabled only while
 * editing. When editing begins, the field is focused after a short delay and the software keyboard
 * is shown. Back, Escape or focus leaving the box ends editing.
 */
@Composable
private fun RadioSearchBox(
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
    var isFocused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }
    val searchInputFocusRequester = remember { FocusRequester() }

    LaunchedEffect(isEditing) {
        if (isEditing) {
            // The delay gives the field time to become enabled (enabled = isEditing) before it is
            // focused. runCatching ignores a failed request.
            delay(80)
            runCatching { searchInputFocusRequester.requestFocus() }
            keyboardController?.show()
        }
    }
    // The back handler is active only while editing. It hides the keyboard and returns focus from
    // the text field to the outer row, so the user is back in navigation mode.
    BackHandler(enabled = isEditing) {
        keyboardController?.hide()
        isEditing = false
        runCatching { focusRequester.requestFocus() }
    }

    val borderColor by animateColorAsState(
        targetValue = if (isFocused) themeColor.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.18f),
        animationSpec = tween(180),
        label = "radioSearchBorder"
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .focusRequester(focusRequester)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF121827).copy(alpha = 0.92f))
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .focusProperties {
                // The search box is the top of the panel, so pressing up goes nowhere.
                up = FocusRequester.Cancel
                down = downFocusRequester
                if (leftMenuFocusRequester != null) {
                    left = leftMenuFocusRequester
                }
                if (rightContentFocusRequester != null) {
                    // Moving right is done by onMoveRightToContent in the key handler below, so
                    // the default focus search to the right is cancelled.
                    right = FocusRequester.Cancel
                }
            }
            .onFocusChanged {
                isFocused = it.isFocused
                // While editing, the inner field holds focus, so isFocused is false but hasFocus
                // stays true. Editing ends only when focus leaves both the row and the field.
                if (!it.hasFocus) isEditing = false
            }
            .onPreviewKeyEvent { event ->
                val pressOrRepeat = event.type == KeyEventType.KeyDown
                // Preview events pass through this row before they reach the focused text field,
                // so this handler also sees the keys typed while editing.
                val up = event.type == KeyEventType.KeyUp
                val isConfirmKey = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                when {
                    // Left and right are only intercepted outside editing, so inside the text
                    // field they still move the cursor. Both the press and the release are
                    // consumed, but only the press acts.
                    event.key == Key.DirectionLeft && !isEditing -> {
                        if (pressOrRepeat) {
                            runCatching { leftMenuFocusRequester?.requestFocus() }
                        }
                        true
                    }
                    event.key == Key.DirectionRight && !isEditing -> {
                        if (pressOrRepeat) onMoveRightToContent()
                        true
                    }
                    // Editing starts on the release of the confirm key. The press is not consumed
                    // and falls through to the else branch.
                    isConfirmKey && up && !isEditing -> {
                        isEditing = true
                        true
                    }
                    (event.key == Key.Back || event.key == Key.Escape) && up && isEditing -> {
                        keyboardController?.hide()
                        isEditing = false
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .padding(start = 8.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (isFocused) themeColor.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.72f)
        )
        Spacer(Modifier.width(6.dp))
        Box(Modifier.weight(1f)) {
            // The placeholder sits in the same Box under the field and shows only while the query
            // is blank.
            if (query.isBlank()) {
                Text(
                    text = language.domText(DomTextKey.SEARCH_RADIO_PLACEHOLDER),
                    color = Color.White.copy(alpha = 0.48f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Because of enabled = isEditing, the field cannot take focus or input in navigation
            // mode.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(searchInputFocusRequester),
                readOnly = false,
                enabled = isEditing,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                cursorBrush = SolidColor(themeColor)
            )
        }
    }
}

/**
 * Passes a preformatted count string and an optional up target on to the shared row unchanged.
 */
@Composable
private fun RadioSystemCategoryItem(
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
) = RadioCategoryRow(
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

/**
 * A null count becomes an empty string, so the row shows no count. These rows never set an up
 * target, so pressing up follows the default focus order.
 */
@Composable
private fun RadioIptvCategoryItem(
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
) = RadioCategoryRow(
    title = title,
    count = count?.toString() ?: "",
    isSelected = isSelected,
    themeColor = themeColor,
    focusColor = focusColor,
    modifier = modifier,
    blockUp = blockUp,
    blockDown = blockDown,
    leftMenuFocusRequester = leftMenuFocusRequester,
    rightContentFocusRequester = rightContentFocusRequester,
    onMoveRightToContent = onMoveRightToContent,
    onFocused = onFocused,
    onSelect = onSelect
)

/**
 * Draws one list row and handles its D-pad input. It tracks its own focus to animate the
 * background, border and text, and reports focus gains and confirm presses through the callbacks.
 */
@Composable
private fun RadioCategoryRow(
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
    var isFocused by remember { mutableStateOf(false) }
    // Focus takes priority over selection. A focused row shows the focus tint even when it is also
    // the selected one.
    val rowBg by animateColorAsState(
        targetValue = when {
            isFocused -> focusColor.copy(alpha = 0.12f)
            isSelected -> Color.White.copy(alpha = 0.1f)
            else -> Color.Transparent
        },
        animationSpec = tween(160),
        label = "radioCategoryBg"
    )
    val rowBorder by animateColorAsState(
        targetValue = if (isFocused) focusColor.copy(alpha = 0.55f) else Color.Transparent,
        animationSpec = tween(160),
        label = "radioCategoryBorder"
    )
    val textColor by animateColorAsState(
        targetValue = if (isFocused || isSelected) Color.White else Color(0xFFBFC3CC),
        animationSpec = tween(160),
        label = "radioCategoryText"
    )

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(rowBg)
            .border(1.dp, rowBorder, RoundedCornerShape(8.dp))
            .focusProperties {
                // An explicit up target takes priority over blockUp. blockUp only cancels upward
                // movement when no target is given.
                if (upFocusRequester != null) up = upFocusRequester
                else if (blockUp) up = FocusRequester.Cancel
                if (blockDown) {
                    down = FocusRequester.Cancel
                }
                if (leftMenuFocusRequester != null) {
                    left = leftMenuFocusRequester
                }
                if (rightContentFocusRequester != null) {
                    right = FocusRequester.Cancel
                }
            }
            .onFocusChanged {
                isFocused = it.isFocused
                // onFocused runs each time the row gains focus, so moving through the list reports
                // every section it passes to the caller.
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { event ->
                val isKeyDown = event.type == KeyEventType.KeyDown
                when (event.key) {
                    // With an up target, the key is consumed and focus moves on press. With
                    // blockUp alone, the key is consumed and nothing moves. Otherwise the default
                    // focus search handles it.
                    Key.DirectionUp -> when {
                        upFocusRequester != null -> {
                            if (isKeyDown) runCatching { upFocusRequester.requestFocus() }
                            true
                        }
                        blockUp -> true
                        else -> false
                    }
                    // Returning blockDown consumes the key only on the last row, which stops
                    // movement past the end of the list.
                    Key.DirectionDown -> blockDown
                    Key.DirectionLeft -> if (leftMenuFocusRequester != null) {
                        if (isKeyDown) runCatching { leftMenuFocusRequester.requestFocus() }
                        true
                    } else {
                        false
                    }
                    // Right is always consumed and hands off to onMoveRightToContent on press, so
                    // the default focus move to the right never runs.
                    Key.DirectionRight -> {
                        if (isKeyDown) onMoveRightToContent()
                        true
                    }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // Selection fires on the release of the confirm key. The press is consumed
                        // too, so it triggers nothing else.
                        if (event.type == KeyEventType.KeyUp) onSelect()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { onSelect() }
            )
            .padding(start = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The narrow accent bar uses the focus tint while focused, the theme color while
            // selected, and is transparent otherwise.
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
            Spacer(Modifier.width(6.dp))
            Text(
                text = title,
                modifier = Modifier,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (count.isNotBlank()) {
            Text(
                text = count,
                modifier = Modifier.padding(start = 8.dp),
                color = if (isSelected || isFocused) Color.White.copy(alpha = 0.86f) else Color(0xFFAAAAAA),
                fontSize = 12.sp,
                fontWeight = if (isSelected || isFocused) FontWeight.Bold else FontWeight.Medium
            )
        } else {
            // When the count is blank, a 1dp box takes its place in the SpaceBetween row.
            Box(modifier = Modifier.width(1.dp).height(1.dp))
        }
    }
}
