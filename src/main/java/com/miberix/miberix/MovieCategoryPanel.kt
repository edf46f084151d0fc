/*
 * Draws a TV-style movie category side panel: a search box above a lazy list with three fixed rows
 * (recent, favorites, all) and then one row per IPTV category. The caller owns selection and
 * search text; rows report focus through onSectionFocused and selection through
 * movieCategoryPanelSelectCategory, which clears a non-blank query before calling
 * onSectionSelected. D-pad left goes to the optional menu requester, right becomes the
 * onMoveRightToContent callback, and up from the first rows climbs toward the search box. The
 * searchFocusRequest and focusRestoreRequest counters act as one-shot triggers, and each finished
 * restore is reported through onFocusRestored.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos

/**
 * Top-level public value that this panel uses as its background fill.
 */
val DomCatalogNightPanelBackground = Color(0xB30A1018)

/**
 * List positions are fixed: 0 is recent, 1 is favorites, 2 is all, and category i sits at 3 + i.
 * Both the initial scroll and the restore effect rely on this mapping. allFocusRequester is
 * required because it is the up-target of the first category and the fallback focus target when no
 * category requester exists.
 */
@Composable
fun MovieCategoryPanel(
    modifier: Modifier = Modifier,

    categories: List<XtreamCategory>,
    categoryCounts: Map<String, Int> = emptyMap(),

    // Aktif seçim
    activeSection: MovieCategoryType,
    selectedCategoryIndex: Int,

    // Counts
    recentCount: Int = 0,
    favoritesCount: Int = 0,
    allCount: Int = 0,

    // Search
    searchQuery: String = "",
    onSearchQueryChange: (String) -> Unit = {},

    onSectionFocused: (MovieCategoryType, Int) -> Unit = { _, _ -> },

    onSectionSelected: (MovieCategoryType, Int) -> Unit,

    // ✅ Navigation
    allFocusRequester: FocusRequester,
    leftMenuFocusRequester: FocusRequester? = null,
    rightContentFocusRequester: FocusRequester? = null,
    onMoveRightToContent: () -> Unit = {},

    searchFocusRequest: Int = 0,
    focusRestoreRequest: Int = 0,
    focusRestorationReady: Boolean = true,
    requestFocusOnRestore: Boolean = true,
    focusTargetSection: MovieCategoryType = activeSection,
    focusTargetCategoryIndex: Int = selectedCategoryIndex,
    onFocusRestored: () -> Unit = {},
) {
    // Read from the composition local, so every label built with domText below recomposes when the
    // language changes.
    val currentLanguage = LocalDomLanguageController.current.language
    // One accent color feeds the search border, the cursor and the focus and selection colors of
    // every row.
    val themeColor = Color(0xFFA33CFF)

    // ✅ Liste, focus hedefinin birkaç satır üstünden başlar
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (
            when (focusTargetSection) {
                // Example: an IPTV target at index 5 with 20 categories gives 3 + 5 = 8, which is
                // within 0..22 (22 = categories.size + 2, the last list index); 8 − 3 = 5, so the
                // target opens as the fourth visible row. RECENT gives 0 − 3, raised back to 0.
                // These values are read only when the list state is first created, so later target
                // changes go through the restore effect.
                MovieCategoryType.RECENT -> 0
                MovieCategoryType.FAVORITES -> 1
                MovieCategoryType.ALL -> 2
                MovieCategoryType.IPTV_CATEGORY -> (3 + focusTargetCategoryIndex)
            }
            ).coerceIn(0, (categories.size + 2).coerceAtLeast(0))
            .minus(3)
            .coerceAtLeast(0)
    )

    // Requesters for the search row and the two system rows that get no requester from the caller.
    // remember keeps them stable so the focusProperties links between rows stay valid.
    val searchFocusRequester = remember { FocusRequester() }
    val recentFocusRequester = remember { FocusRequester() }
    val favoritesFocusRequester = remember { FocusRequester() }

    // ✅ IPTV kategori index -> FocusRequester listesi (her kategori için bir requester)
    val categoryIds = categories.map { it.category_id }
    // Keyed on the id list, so the requesters are rebuilt whenever ids change in content or order.
    // The list always has one requester per category, which the indexed lookup in itemsIndexed
    // depends on.
    val categoryFocusRequesters = remember(categoryIds) {
        categoryIds.map { FocusRequester() }
    }

    // Starts at 0, so a positive restore request already present on first composition counts as
    // unhandled and runs once. The search counter below instead starts at the incoming value, so a
    // search request pending when the panel appears is ignored.
    var lastHandledFocusRestoreRequest by remember { mutableStateOf(0) }

    // ✅ Search Box focus isteği geldiğinde search kutusuna focus ver
    var lastHandledSearchFocusRequest by remember { mutableStateOf(searchFocusRequest) }

    // Restarts on every counter change. A value of 0, or the value already handled, does nothing,
    // so raising the counter is the only way to ask for search focus again.
    LaunchedEffect(searchFocusRequest) {
        if (searchFocusRequest > 0 && searchFocusRequest != lastHandledSearchFocusRequest) {
            lastHandledSearchFocusRequest = searchFocusRequest
            // requestFocus throws when the requester is not attached to a node; after the 50 ms
            // pause, runCatching turns that case into a silent no-op.
            delay(50)
            runCatching { searchFocusRequester.requestFocus() }
        }
    }

    // Any key change cancels a running pass and starts a fresh one, so a restore still waiting on
    // scroll or frames is re-run against the newest target, readiness flag and category count.
    LaunchedEffect(
        focusRestoreRequest,
        focusRestorationReady,
        focusTargetSection,
        focusTargetCategoryIndex,
        categories.size
    ) {
        // The guards run in order: no request yet, request already finished, caller not ready, or
        // an IPTV target outside 0 until categories.size. Each one exits without marking the
        // request handled, so the request is tried again when a key changes.
        if (focusRestoreRequest <= 0) return@LaunchedEffect
        if (focusRestoreRequest == lastHandledFocusRestoreRequest) return@LaunchedEffect
        if (!focusRestorationReady) return@LaunchedEffect
        if (
            focusTargetSection == MovieCategoryType.IPTV_CATEGORY &&
            (focusTargetCategoryIndex < 0 || focusTargetCategoryIndex >= categories.size)
        ) return@LaunchedEffect

        // Same position mapping as the initial scroll, clamped to the last list index.
        val targetIndex = when (focusTargetSection) {
            MovieCategoryType.RECENT -> 0
            MovieCategoryType.FAVORITES -> 1
            MovieCategoryType.ALL -> 2
            MovieCategoryType.IPTV_CATEGORY -> 3 + focusTargetCategoryIndex
        }.coerceIn(0, (categories.size + 2).coerceAtLeast(0))
        // A row counts as visible only when it lies fully inside the viewport, so a row cut off at
        // the top or bottom edge still triggers the scroll below.
        val isTargetVisible =
            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetIndex }?.let { item ->
                item.offset >= listState.layoutInfo.viewportStartOffset &&
                    item.offset + item.size <= listState.layoutInfo.viewportEndOffset
            } == true

        if (!isTargetVisible) {
            // Puts the target three rows below the top when possible; for example, target 8
            // scrolls to item 5 and target 1 scrolls to item 0.
            runCatching { listState.scrollToItem((targetIndex - 3).coerceAtLeast(0)) }
        }
        // Suspends until the target is among the visible items, so the row and its focusRequester
        // modifier are composed before focus is requested.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        }.first { it }
        // Waits two more frames after the item appears before any focus request is made.
        withFrameNanos { }
        withFrameNanos { }

        // With requestFocusOnRestore false, the list is still scrolled into place and the request
        // is still completed and reported, but focus stays where it is.
        if (requestFocusOnRestore) {
            when (focusTargetSection) {
                MovieCategoryType.RECENT -> runCatching { recentFocusRequester.requestFocus() }
                MovieCategoryType.FAVORITES -> runCatching { favoritesFocusRequester.requestFocus() }
                MovieCategoryType.ALL -> runCatching { allFocusRequester.requestFocus() }
                MovieCategoryType.IPTV_CATEGORY -> {
                    // If no requester exists at this index, focus goes to the All row instead.
                    val categoryFocus =	categoryFocusRequesters.getOrNull(focusTargetCategoryIndex)
                    if (categoryFocus != null) {
                        runCatching { categoryFocus.requestFocus() }
                    } else {
                        runCatching { allFocusRequester.requestFocus() }
                    }
                }
            }
        }
        // One frame passes after the focus request before the request is marked handled and the
        // caller is notified.
        withFrameNanos { }
        // The request is marked handled only once the restore completes. If a key change
        // restarts this effect while it waits above, the restarted run retries that request.
        lastHandledFocusRestoreRequest = focusRestoreRequest
        // Called once per completed request, after the handled marker is updated, so the caller
        // can reset or raise its counter from here.
        onFocusRestored()
    }

    // Padding comes after clip, background and border in the chain, so the rows are inset inside
    // the rounded frame.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(14.dp))
            .background(DomCatalogNightPanelBackground)
            .border(1.dp, themeColor.copy(alpha = 0.20f), RoundedCornerShape(14.dp))
            .padding(horizontal = 4.dp, vertical = 6.dp)
    ) {
        // The search box's down target is the Recent row, and the Recent row's up target is the
        // search box, so the two are linked in both directions.
        MovieSearchBox(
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
        // The three system rows use fixed keys, so their item identity stays the same while the
        // category list changes.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // ✅ Recently Watched
            item(key = "movie_system_recent") {
                // Only this system row sets upFocusRequester; Favorites and All rely on default
                // vertical focus search within the list.
                MovieSystemCategoryItem(
                    title = domText(currentLanguage, DomTextKey.RECENTLY_WATCHED),
                    count = recentCount.toString(),
                    isSelected = activeSection == MovieCategoryType.RECENT,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = Modifier.focusRequester(recentFocusRequester),
                    upFocusRequester = searchFocusRequester,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(MovieCategoryType.RECENT, 0) },
                    onSelect = {
                        movieCategoryPanelSelectCategory(
                            searchQuery = searchQuery,
                            onQueryChange = onSearchQueryChange,
                            onSectionSelected = onSectionSelected,
                            type = MovieCategoryType.RECENT,
                            index = 0
                        )
                    }
                )
            }

            // ✅ Favorites
            item(key = "movie_system_favorites") {
                // System counts are always turned into text, so these rows show "0" rather than
                // the placeholder dot when empty.
                MovieSystemCategoryItem(
                    title = domText(currentLanguage, DomTextKey.FAVORITES_LABEL),
                    count = favoritesCount.toString(),
                    isSelected = activeSection == MovieCategoryType.FAVORITES,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = Modifier.focusRequester(favoritesFocusRequester),
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(MovieCategoryType.FAVORITES, 0) },
                    onSelect = {
                        movieCategoryPanelSelectCategory(
                            searchQuery = searchQuery,
                            onQueryChange = onSearchQueryChange,
                            onSectionSelected = onSectionSelected,
                            type = MovieCategoryType.FAVORITES,
                            index = 0
                        )
                    }
                )
            }

            // ✅ All
            item(key = "movie_system_all") {
                // This row's requester comes from the caller, which lets outside code focus it
                // directly. The restore effect also uses it as the fallback target.
                MovieSystemCategoryItem(
                    title = domText(currentLanguage, DomTextKey.ALL_LABEL),
                    count = allCount.toString(),
                    isSelected = activeSection == MovieCategoryType.ALL,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = Modifier.focusRequester(allFocusRequester),
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(MovieCategoryType.ALL, 0) },
                    onSelect = {
                        movieCategoryPanelSelectCategory(
                            searchQuery = searchQuery,
                            onQueryChange = onSearchQueryChange,
                            onSectionSelected = onSectionSelected,
                            type = MovieCategoryType.ALL,
                            index = 0
                        )
                    }
                )
            }

            // ✅ IPTV Categories
            itemsIndexed(
                items = categories,
                key = { index, cat -> "movie_iptv_category:${cat.category_id.trim().ifBlank { "blank" }}:${cat.category_name.trim().ifBlank { "unnamed" }}:$index" }
            ) { index, category ->
                MovieIptvCategoryItem(
                    title = category.category_name,
                    count = categoryCounts[category.category_id],
                    isSelected = activeSection == MovieCategoryType.IPTV_CATEGORY && selectedCategoryIndex == index,
                    themeColor = themeColor,
                    focusColor = themeColor,
                    modifier = Modifier.focusRequester(categoryFocusRequesters[index]),
                    upFocusRequester = if (index == 0) allFocusRequester else null,
                    leftMenuFocusRequester = leftMenuFocusRequester,
                    rightContentFocusRequester = rightContentFocusRequester,
                    onMoveRightToContent = onMoveRightToContent,
                    onFocused = { onSectionFocused(MovieCategoryType.IPTV_CATEGORY, index) },
                    onSelect = {
                        movieCategoryPanelSelectCategory(
                            searchQuery = searchQuery,
                            onQueryChange = onSearchQueryChange,
                            onSectionSelected = onSectionSelected,
                            type = MovieCategoryType.IPTV_CATEGORY,
                            index = index
                        )
                    }
                )
            }
        }
    }
}

/**
 * This is the selection path for every row. A non-blank query is cleared first, then the section
 * is reported. Example: query "ab" calls onQueryChange("") and then onSectionSelected(type,
 * index); query "" calls only onSectionSelected. A whitespace-only query is left unchanged because
 * isNotBlank is false for it.
 */
internal fun movieCategoryPanelSelectCategory(
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    onSectionSelected: (MovieCategoryType, Int) -> Unit,
    type: MovieCategoryType,
    index: Int
) {
    if (searchQuery.isNotBlank()) onQueryChange("")

    onSectionSelected(type, index)
}

/**
 * The search box works in two stages. The outer Row takes D-pad focus, and only releasing an OK
 * key turns isEditing on, which enables the BasicTextField and moves focus into it. Back or
 * Escape, the BackHandler, or focus leaving the row all set isEditing to false, which disables the
 * field again.
 */
@Composable
private fun MovieSearchBox(
    query: String,
    onQueryChange: (String) -> Unit,
    themeColor: Color,
    focusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
) {
    val currentLanguage = LocalDomLanguageController.current.language
    val keyboardController = LocalSoftwareKeyboardController.current

    // focused tracks hasFocus, so it stays true while the inner text field holds focus and the
    // highlight stays on during editing.
    var focused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }

    val borderColor by animateColorAsState(
        targetValue = if (focused) themeColor.copy(alpha = 0.55f) else Color.White.copy(alpha = 0.18f),
        animationSpec = tween(180),
        label = "movieSearchBorder"
    )

    val shape = RoundedCornerShape(10.dp)

    val searchInputFocusRequester = remember { FocusRequester() }

    // Runs only when editing starts. After 80 ms it focuses the inner field, whose enabled flag
    // follows isEditing.
    LaunchedEffect(isEditing) {
        if (!isEditing) return@LaunchedEffect

        delay(80)
        runCatching { searchInputFocusRequester.requestFocus() }
    }

    // ✅ BACK: düzenlemeden çık, focus'u kutuya geri ver
    BackHandler(enabled = isEditing) {
        // Hides the keyboard and returns focus to the outer row. It is enabled only while editing,
        // so otherwise Back goes to whatever back handling lies outside this panel.
        keyboardController?.hide()
        isEditing = false
        runCatching { focusRequester.requestFocus() }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(42.dp)
            .focusRequester(focusRequester)
            .clip(shape)
            .background(Color(0xFF121827).copy(alpha = 0.92f))
            .border(1.dp, borderColor, shape)
            .focusProperties {
                // Up is blocked from the search box; down goes to the Recent row.
                up = FocusRequester.Cancel
                down = downFocusRequester

                // ✅ LEFT: Ana menüye dön (TV için kritik)
                if (leftMenuFocusRequester != null) {
                    // Left is overridden only when a menu requester is given.
                    left = leftMenuFocusRequester
                }

                // ✅ RIGHT: İçeriğe geçmeyi engelle
                if (rightContentFocusRequester != null) {
                    // The right requester is never used as a target here. Its presence only
                    // cancels rightward focus search, and moving right happens through
                    // onMoveRightToContent in the key handler.
                    right = FocusRequester.Cancel
                }
            }
            .onFocusChanged {
                // When neither the row nor its child holds focus, editing ends, so the field is
                // disabled again whatever route focus took away.
                focused = it.hasFocus
                if (!it.hasFocus) {
                    isEditing = false
                }
            }
            .onPreviewKeyEvent { e ->
                val isOkKey =
                    e.key == Key.DirectionCenter ||
                            e.key == Key.Enter ||
                            e.key == Key.NumPadEnter

                // This preview handler on the parent sees keys before the text field. While
                // editing, only Back and Escape key-up are caught here, so arrows and OK reach the
                // field.
                when {
                    // Both key-down and key-up of Left are consumed, but focus moves only on
                    // key-down. With a null menu requester, the key is swallowed and focus stays.
                    e.key == Key.DirectionLeft && !isEditing -> {
                        if (e.type == KeyEventType.KeyDown) {
                            runCatching { leftMenuFocusRequester?.requestFocus() }
                        }
                        true
                    }

                    // Right acts on key-up and consumes both phases, so the default focus search
                    // never runs for it.
                    e.key == Key.DirectionRight && !isEditing -> {
                        if (e.type == KeyEventType.KeyUp) {
                            onMoveRightToContent()
                        }
                        true
                    }

                    // The OK key-down falls through to the else branch unconsumed; only its
                    // release starts editing.
                    isOkKey && e.type == KeyEventType.KeyUp && !isEditing -> {
                        isEditing = true
                        true
                    }

                    (e.key == Key.Back || e.key == Key.Escape) &&
                            e.type == KeyEventType.KeyUp &&
                            isEditing -> {
                        // Ends editing without hiding the keyboard or moving focus, unlike the
                        // BackHandler path.
                        isEditing = false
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
            tint = if (focused) themeColor.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.72f),
            modifier = Modifier.size(16.dp)
        )

        Spacer(modifier = Modifier.width(6.dp))

        // The placeholder and the field overlap in this Box. The placeholder is drawn only while
        // the query is blank, underneath the field.
        Box(modifier = Modifier.weight(1f)) {
            if (query.isBlank()) {
                Text(
                    text = domText(currentLanguage, DomTextKey.SEARCH_MOVIE_PLACEHOLDER),
                    color = Color.White.copy(alpha = 0.48f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Because enabled follows isEditing, the field takes no input until OK has been
            // released on the row.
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
 * Passes the count text through unchanged and fixes activateOnFocus to false, so system rows
 * change selection only on OK or click.
 */
@Composable
private fun MovieSystemCategoryItem(
    title: String,
    count: String,
    isSelected: Boolean,
    themeColor: Color,

    focusColor: Color,
    modifier: Modifier = Modifier,
    upFocusRequester: FocusRequester? = null,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
    onFocused: () -> Unit,
    onSelect: () -> Unit
) {
    MovieCategoryRow(
        title = title,
        count = count,
        isSelected = isSelected,
        themeColor = themeColor,
        focusColor = focusColor,
        modifier = modifier,
        upFocusRequester = upFocusRequester,
        leftMenuFocusRequester = leftMenuFocusRequester,
        rightContentFocusRequester = rightContentFocusRequester,
        onMoveRightToContent = onMoveRightToContent,
        activateOnFocus = false,
        onFocused = onFocused,
        onSelect = onSelect
    )
}

/**
 * A null count, meaning the category id is missing from categoryCounts, becomes an empty string,
 * which the row draws as a small dot instead of a number.
 */
@Composable
internal fun MovieIptvCategoryItem(
    title: String,
    count: Int?,
    isSelected: Boolean,
    themeColor: Color,

    focusColor: Color,
    modifier: Modifier = Modifier,
    upFocusRequester: FocusRequester? = null,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
    onFocused: () -> Unit,
    onSelect: () -> Unit
) {
    MovieCategoryRow(
        title = title,
        count = count?.toString() ?: "",
        isSelected = isSelected,
        themeColor = themeColor,
        focusColor = focusColor,
        modifier = modifier,
        upFocusRequester = upFocusRequester,
        leftMenuFocusRequester = leftMenuFocusRequester,
        rightContentFocusRequester = rightContentFocusRequester,
        onMoveRightToContent = onMoveRightToContent,
        activateOnFocus = false,
        onFocused = onFocused,
        onSelect = onSelect
    )
}

/**
 * Visual state comes from two flags in priority order: focus wins over selection for background,
 * border, accent bar and text color. The row also routes D-pad and OK keys to the callbacks it
 * receives.
 */
@Composable
private fun MovieCategoryRow(
    title: String,
    count: String,
    isSelected: Boolean,
    themeColor: Color,

    focusColor: Color,
    modifier: Modifier = Modifier,
    upFocusRequester: FocusRequester? = null,
    leftMenuFocusRequester: FocusRequester?,
    rightContentFocusRequester: FocusRequester?,
    onMoveRightToContent: () -> Unit,
    activateOnFocus: Boolean,
    onFocused: () -> Unit,
    onSelect: () -> Unit
) {
    // Set from isFocused, which covers this node only, unlike the search box's hasFocus.
    var focused by remember { mutableStateOf(false) }

    // Example: a row that is both focused and selected gets the 12% accent background; a
    // selected-only row gets 10% white; a row that is neither is transparent.
    val bg = when {
        focused -> focusColor.copy(alpha = 0.12f)
        isSelected -> Color.White.copy(alpha = 0.10f)
        else -> Color.Transparent
    }

    val border = when {
        focused -> focusColor.copy(alpha = 0.55f)
        else -> Color.Transparent
    }

    val textColor = when {
        focused || isSelected -> Color.White
        else -> Color(0xFFBFC3CC)
    }

    // Each color animates toward its new target over 160 ms when focus or selection changes.
    val animBg by animateColorAsState(bg, tween(160), label = "movieCategoryBg")
    val animBorder by animateColorAsState(border, tween(160), label = "movieCategoryBorder")
    val animText by animateColorAsState(textColor, tween(160), label = "movieCategoryText")

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(animBg)
            .border(1.dp, animBorder, RoundedCornerShape(8.dp))
            .focusProperties {
                // ✅ UP: verilmişse üst hedefe git
                if (upFocusRequester != null) {
                    // In this file an up target is given only to the Recent row (the search box)
                    // and to the first category (the All row).
                    up = upFocusRequester
                }

                if (leftMenuFocusRequester != null) {
                    left = leftMenuFocusRequester
                }

                // ✅ RIGHT: İçeriğe geçmeyi engelle
                if (rightContentFocusRequester != null) {
                    // As in the search box, this only cancels rightward focus search; moving right
                    // goes through the key handler.
                    right = FocusRequester.Cancel
                }
            }
            .onFocusChanged {
                // onFocused fires on every focus gain, including focus requested by the restore
                // effect, so the caller also hears about the restore target.
                focused = it.isFocused
                if (it.isFocused) {
                    onFocused()
                }
                // A row that is already selected is never re-selected here. Every caller in this
                // file passes activateOnFocus as false, so this line does not select anything.
                if (activateOnFocus && it.isFocused && !isSelected) onSelect()
            }
            .onPreviewKeyEvent { e ->
                when {
                    // Left and Right are consumed in both phases, so horizontal focus search never
                    // runs from a row. Left moves on key-down, and only when a menu requester
                    // exists.
                    e.key == Key.DirectionLeft -> {
                        if (e.type == KeyEventType.KeyDown) {
                            runCatching { leftMenuFocusRequester?.requestFocus() }
                        }
                        true
                    }

                    e.key == Key.DirectionRight -> {
                        if (e.type == KeyEventType.KeyUp) onMoveRightToContent()
                        true
                    }

                    (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter) &&
                            e.type == KeyEventType.KeyUp -> {
                        // Selection fires on OK key-up; the key-down of these keys is not consumed
                        // here.
                        onSelect()
                        true
                    }

                    else -> false
                }
            }
            .focusable()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) { onSelect() }
            .padding(start = 6.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Takes the remaining width, so a long title is ellipsized before it can push the count
        // out of the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The accent bar uses the focus color at 75% when focused and the theme color when
            // selected only.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(
                        when {
                            focused -> focusColor.copy(alpha = 0.75f)
                            isSelected -> themeColor
                            else -> Color.Transparent
                        }
                    )
            )

            Spacer(modifier = Modifier.width(6.dp))

            Text(
                text = title,
                color = animText,
                fontSize = 12.sp,
                fontWeight = if (isSelected || focused) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // A blank count shows the dot; system rows always pass digits, so only IPTV rows without a
        // count reach the dot.
        if (count.isNotBlank()) {
            Text(
                text = count,
                color = if (isSelected || focused) Color.White.copy(alpha = 0.86f) else Color(0xFFAAAAAA),
                fontSize = 12.sp,
                fontWeight = if (isSelected || focused) FontWeight.Bold else FontWeight.Medium,
                modifier = Modifier.padding(start = 8.dp)
            )
        } else {
            Box(
                modifier = Modifier
                    .size(5.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape)
            )
        }
    }
}
