/*
 * Shows movies in an eight-column lazy grid that takes focus as one unit. The highlighted movie is
 * kept as a logical index, not as focus on an item. MovieGridKeyHandler and MovieGridItemContent
 * get that index, a navigation version counter and the press flags. Effects here watch the counter
 * and scroll the target fully into view. A caller-supplied request counter pulls focus to
 * selectedMovie, and most state resets when the first movie's stream_id changes. A long press on
 * the validate key is timed here from the flag passed to the key handler.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * movieFocusRequest works as a counter: each positive value different from the last one handled
 * causes one jump to selectedMovie and one focus request.
 */
@Composable
fun MovieGridPanel(
    modifier: Modifier = Modifier,
    playlistCacheKey: String,
    movies: List<XtreamMovie>,
    selectedMovie: Int,
    onMovieSelected: (Int) -> Unit,
    firstMovieFocusRequester: FocusRequester? = null,
    selectedMovieFocusRequester: FocusRequester? = null,
    movieFocusRequest: Int = 0,
    focusEnabled: Boolean = true,
    onGridFocusChange: (Boolean) -> Unit = {},
    onMovieClick: (XtreamMovie) -> Unit = {},
    onMovieLongClick: (XtreamMovie) -> Unit = {},
    onMoveLeftToCategories: () -> Unit = {}
) {
    // Also used as the row step when scrolling, so a layout with another column count must keep
    // the two in step.
    val columns = 8
    val gridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState()
    // Used as the remember key, so per-list state resets when the first movie changes, but not
    // when movies are only appended. It is -1 for an empty list.
    val firstMovieStreamId = movies.firstOrNull()?.stream_id ?: -1
    // Clamped into range, for example selectedMovie 20 with 12 movies gives 11.
    val logicalFocusIndex = remember(firstMovieStreamId) {
        mutableIntStateOf(if (movies.isEmpty()) 0 else selectedMovie.coerceIn(0, movies.lastIndex))
    }
    // Starts at 0, and the scroll effect ignores values of 0 or less, so nothing scrolls until a
    // navigation is requested.
    val navigationRequestVersion = remember(firstMovieStreamId) { mutableIntStateOf(0) }
    // Not keyed on the list, so a request already handled is not replayed after the movies are
    // replaced.
    val lastHandledExternalFocusRequest = remember { mutableIntStateOf(0) }
    val gridHasFocus = remember(firstMovieStreamId) { mutableStateOf(false) }
    val validateKeyPressed = remember(firstMovieStreamId) { mutableStateOf(false) }
    val validateLongPressHandled = remember(firstMovieStreamId) { mutableStateOf(false) }
    // Prefers the selected requester, then the first one, and otherwise uses a local one.
    val gridFocusRequester = selectedMovieFocusRequester ?: firstMovieFocusRequester ?: remember { FocusRequester() }

    // A validate key held long enough counts as a long press on the focused movie.
    LaunchedEffect(validateKeyPressed.value, firstMovieStreamId) {
        // When the key is released the flag changes, which cancels this run while it is still
        // waiting.
        if (!validateKeyPressed.value || movies.isEmpty()) return@LaunchedEffect
        delay(450L)
        // Checked again after the wait, and the handled flag stops a second firing in the same
        // press.
        if (!validateKeyPressed.value || validateLongPressHandled.value) return@LaunchedEffect
        val movie = movies.getOrNull(logicalFocusIndex.value) ?: return@LaunchedEffect
        validateLongPressHandled.value = true
        onMovieLongClick(movie)
    }

    // Runs when the list is replaced or resized. It clamps selectedMovie again and bumps the
    // version so the scroll effect runs.
    LaunchedEffect(firstMovieStreamId, movies.size) {
        if (movies.isEmpty()) {
            logicalFocusIndex.value = 0
        } else {
            logicalFocusIndex.value = selectedMovie.coerceIn(0, movies.lastIndex)
            navigationRequestVersion.value += 1
        }
    }

    // Keyed on the version, so it reruns even when a request points at the same index.
    LaunchedEffect(navigationRequestVersion.value, logicalFocusIndex.value, movies.size) {
        if (navigationRequestVersion.value <= 0 || movies.isEmpty()) return@LaunchedEffect
        val targetIndex = logicalFocusIndex.value.coerceIn(0, movies.lastIndex)

        if (gridState.isItemFullyVisible(targetIndex)) return@LaunchedEffect

        // First tries to leave one row above the target. For example, target 37 scrolls to item
        // 29, so row 24–31 is at the top and the target's row is below it.
        gridState.scrollToItem((targetIndex - columns).coerceAtLeast(0))

        // Waits one frame so that layoutInfo shows the new scroll position before the check runs
        // again.
        withFrameNanos { }
        if (gridState.isItemFullyVisible(targetIndex)) return@LaunchedEffect

        // Fallback when the viewport is too short for two rows: the target's own row is put at the
        // top.
        gridState.scrollToItem(targetIndex)
        withFrameNanos { }
    }

    LaunchedEffect(movieFocusRequest, selectedMovie, movies.size) {
        if (movieFocusRequest <= 0) return@LaunchedEffect
        if (movieFocusRequest == lastHandledExternalFocusRequest.value) return@LaunchedEffect
        if (movies.isEmpty()) return@LaunchedEffect

        // Stored before acting, so a recomposition during this run does not handle the same
        // request twice.
        lastHandledExternalFocusRequest.value = movieFocusRequest
        moveLogicalFocus(
            movies = movies,
            onMovieSelected = onMovieSelected,
            logicalFocusIndex = logicalFocusIndex,
            navigationRequestVersion = navigationRequestVersion,
            rawIndex = selectedMovie.coerceIn(0, movies.lastIndex)
        )

        // Waits one frame so the index and selection changes are applied before focus is
        // requested.
        withFrameNanos { }
        gridFocusRequester.requestFocus()
    }

    // Built on every recomposition with the same state holders as the grid, so items read the
    // current index and grid focus.
    val itemContent = MovieGridItemContent(
        items = movies,
        logicalFocusIndex = logicalFocusIndex,
        onMovieSelected = onMovieSelected,
        navigationRequestVersion = navigationRequestVersion,
        onMovieLongClick = onMovieLongClick,
        onMovieClick = onMovieClick,
        gridHasFocus = gridHasFocus,
        playlistCacheKey = playlistCacheKey
    )

    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .focusRequester(gridFocusRequester)
            .focusProperties { canFocus = focusEnabled }
            .onFocusChanged { focusState ->
                val focused = focusState.isFocused || focusState.hasFocus
                // hasFocus also counts focus held by a child, so focus moving inside the grid
                // still counts as focused.
                gridHasFocus.value = focused
                onGridFocusChange(focused)

                // Clears the press flags on blur, so a key held while focus left cannot later fire
                // a long press.
                if (!focused) {
                    validateKeyPressed.value = false
                    validateLongPressHandled.value = false
                }

                if (!focused || movies.isEmpty()) return@onFocusChanged
                // Guards against a list that shrank below the stored index.
                if (logicalFocusIndex.value !in movies.indices) {
                    logicalFocusIndex.value = selectedMovie.coerceIn(0, movies.lastIndex)
                }
                // On gaining focus, reports the current index and bumps the version so it scrolls
                // into view.
                onMovieSelected(logicalFocusIndex.value)
                navigationRequestVersion.value += 1
            }
            .onPreviewKeyEvent(
                MovieGridKeyHandler(
                    movies = movies,
                    columns = columns,
                    onMoveLeftToCategories = onMoveLeftToCategories,
                    logicalFocusIndex = logicalFocusIndex,
                    onMovieSelected = onMovieSelected,
                    navigationRequestVersion = navigationRequestVersion,
                    validateKeyPressed = validateKeyPressed,
                    validateLongPressHandled = validateLongPressHandled,
                    onMovieLongClick = onMovieLongClick,
                    onMovieClick = onMovieClick
                )
            )
            .focusable(),
        state = gridState,
        contentPadding = PaddingValues(start = 8.dp, top = 0.dp, end = 12.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = {
            items(
            count = movies.size,
            key = MovieGridItemKey({ _, movie -> movie.stream_id }, movies),
            contentType = MovieGridItemContentType(movies),
            itemContent = { index -> itemContent(this, index) }
            )
        }
    )
}

/**
 * Returns false for items that are not laid out or are partly clipped at the top or bottom.
 */
private fun androidx.compose.foundation.lazy.grid.LazyGridState.isItemFullyVisible(index: Int): Boolean {
    val layout = layoutInfo
    val item = layout.visibleItemsInfo.firstOrNull { it.index == index } ?: return false
    val itemTop = item.offset.y
    val itemBottom = itemTop + item.size.height
    return itemTop >= layout.viewportStartOffset && itemBottom <= layout.viewportEndOffset
}

/**
 * Shared path for every index move: clamp, store, report, then bump the version. Does nothing on
 * an empty list.
 */
private fun moveLogicalFocus(
    movies: List<XtreamMovie>,
    onMovieSelected: (Int) -> Unit,
    logicalFocusIndex: androidx.compose.runtime.MutableIntState,
    navigationRequestVersion: androidx.compose.runtime.MutableIntState,
    rawIndex: Int
) {
    if (movies.isEmpty()) return
    val clamped = rawIndex.coerceIn(0, movies.lastIndex)
    logicalFocusIndex.value = clamped
    onMovieSelected(clamped)
    // Bumped after the index is stored, so the scroll effect always reads the new target.
    navigationRequestVersion.value += 1
}
