/*
 * Shows a list of series as an eight-column lazy grid steered by D-pad keys, tracking one logical
 * focus index for the whole grid rather than giving each cell its own focus. Key events are caught
 * at grid level and routed through moveLogicalFocus, which sets the index, reports the selection
 * and bumps a navigation version. A scroll effect watches that version and brings the target cell
 * into view. A caller-supplied counter, seriesFocusRequest, asks for focus on selectedSeries and
 * each new value is handled once. Holding the validate key starts a timed effect that fires the
 * long click, and the key-up handler then skips the normal click.
 */
package com.miberix.miberix

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SeriesGridPanel(
    modifier: Modifier = Modifier,
    playlistCacheKey: String,
    series: List<XtreamSeries>,
    selectedSeries: Int,
    onSeriesSelected: (Int) -> Unit,
    firstSeriesFocusRequester: FocusRequester? = null,
    selectedSeriesFocusRequester: FocusRequester? = null,
    seriesFocusRequest: Int = 0,
    focusEnabled: Boolean = true,
    onGridFocusChange: (Boolean) -> Unit = {},
    onSeriesClick: (XtreamSeries) -> Unit = {},
    onSeriesLongClick: (XtreamSeries) -> Unit = {},
    onMoveLeftToCategories: () -> Unit = {}
) {
    // State remembered against this key resets when the first item's series_id changes, for
    // example when a new list is loaded; an empty list gives -1.
    val seriesCollectionKey = series.firstOrNull()?.series_id ?: -1
    var logicalFocusIndex by remember(seriesCollectionKey) {
        // Clamps the caller's selection into range, e.g. selectedSeries 20 with 12 items gives 11;
        // an empty list gives 0.
        mutableIntStateOf(series.takeIf { it.isNotEmpty() }?.let { selectedSeries.coerceIn(0, it.lastIndex) } ?: 0)
    }
    // Starts at 0, and the scroll effect ignores values of 0 or less, so nothing scrolls until a
    // move, a focus gain or a list load bumps it.
    var navigationRequestVersion by remember(seriesCollectionKey) { mutableIntStateOf(0) }
    // Not keyed to the collection, so a request number already handled stays handled after the
    // list changes.
    var lastHandledExternalFocusRequest by remember { mutableIntStateOf(0) }
    var focused by remember(seriesCollectionKey) { mutableStateOf(false) }
    var validateKeyPressed by remember(seriesCollectionKey) { mutableStateOf(false) }
    var validateLongPressHandled by remember(seriesCollectionKey) { mutableStateOf(false) }
    val gridState = rememberLazyGridState()
    // Focus is requested through the selected-series requester if given, else the first-series
    // one, else a local one.
    val gridFocusRequester = selectedSeriesFocusRequester ?: firstSeriesFocusRequester ?: remember { FocusRequester() }

    // Holding the validate key for 450 ms triggers the long-click action once.
    LaunchedEffect(validateKeyPressed, seriesCollectionKey) {
        // The effect restarts whenever validateKeyPressed flips, so releasing before 450 ms
        // cancels the pending delay.
        if (validateKeyPressed && series.isNotEmpty()) {
            delay(450L)
            // The flag is checked again after the delay and set before the callback, so the long
            // click fires once per press and the key-up handler knows to skip the click.
            if (validateKeyPressed && !validateLongPressHandled) {
                series.getOrNull(logicalFocusIndex)?.let {
                    validateLongPressHandled = true
                    onSeriesLongClick(it)
                }
            }
        }
    }

    // On a new list or size change, re-clamps the index to selectedSeries and bumps the version so
    // the scroll effect brings it into view.
    LaunchedEffect(seriesCollectionKey, series.size) {
        if (series.isEmpty()) {
            logicalFocusIndex = 0
            return@LaunchedEffect
        }
        logicalFocusIndex = selectedSeries.coerceIn(0, series.lastIndex)
        navigationRequestVersion += 1
    }

    LaunchedEffect(navigationRequestVersion, logicalFocusIndex, series.size) {
        // A version of 0 means no navigation has been requested yet.
        if (navigationRequestVersion <= 0 || series.isEmpty()) return@LaunchedEffect
        val target = logicalFocusIndex.coerceIn(0, series.lastIndex)
        val isVisible = gridState.layoutInfo.visibleItemsInfo.any { it.index == target }
        if (isVisible) return@LaunchedEffect
        // Scrolls to the start of the row above the target to keep one row of context; e.g. target
        // 40 scrolls to 32, target 3 scrolls to 0.
        gridState.scrollToItem((target - 8).coerceAtLeast(0))
        // Wait one frame for the new layout, then snap to the target if it is still off screen.
        withFrameNanos { }
        if (gridState.layoutInfo.visibleItemsInfo.none { it.index == target }) {
            gridState.scrollToItem(target)
        }
    }

    LaunchedEffect(seriesFocusRequest, selectedSeries, series.size) {
        if (
            seriesFocusRequest <= 0 ||
            seriesFocusRequest == lastHandledExternalFocusRequest ||
            series.isEmpty()
        ) {
            return@LaunchedEffect
        }
        // Recorded before the move, so reruns caused by selectedSeries or size changes with the
        // same request number exit early.
        lastHandledExternalFocusRequest = seriesFocusRequest
        moveLogicalFocus(
            series = series,
            onSeriesSelected = onSeriesSelected,
            logicalFocusIndex = { logicalFocusIndex = it },
            navigationRequestVersion = { navigationRequestVersion += it },
            index = selectedSeries.coerceIn(0, series.lastIndex)
        )
        // Waits one frame so the state changes from the move are applied before focus is
        // requested.
        withFrameNanos { }
        gridFocusRequester.requestFocus()
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(8),
        modifier = modifier
            .fillMaxSize()
            .background(Color.Transparent)
            .focusRequester(gridFocusRequester)
            .focusProperties { canFocus = focusEnabled }
            .onFocusChanged { state ->
                val isGridFocused = state.isFocused || state.hasFocus
                focused = isGridFocused
                onGridFocusChange(isGridFocused)
                // Clearing the press state on focus loss stops a later key-up from counting as a
                // click or a stale long press from firing.
                if (!isGridFocused) {
                    validateKeyPressed = false
                    validateLongPressHandled = false
                }
                if (isGridFocused && series.isNotEmpty()) {
                    // Repairs an out-of-range index, then reports the selection and bumps the
                    // version so gaining focus scrolls to the current cell.
                    if (logicalFocusIndex !in series.indices) {
                        logicalFocusIndex = selectedSeries.coerceIn(0, series.lastIndex)
                    }
                    onSeriesSelected(logicalFocusIndex)
                    navigationRequestVersion += 1
                }
            }
            .onPreviewKeyEvent { event ->
                if (series.isEmpty()) return@onPreviewKeyEvent false
                // Clamped because the list may have shrunk since the index was last set.
                val current = logicalFocusIndex.coerceIn(0, series.lastIndex)
                fun moveTo(index: Int) = moveLogicalFocus(
                    series = series,
                    onSeriesSelected = onSeriesSelected,
                    logicalFocusIndex = { logicalFocusIndex = it },
                    navigationRequestVersion = { navigationRequestVersion += it },
                    index = index
                )
                val isKeyDown = event.type == KeyEventType.KeyDown
                when (event.key) {
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        if (isKeyDown) {
                            // Repeated key-down events while the key is held leave the flags
                            // alone, so auto-repeat does not restart the long-press timer.
                            if (!validateKeyPressed) {
                                validateKeyPressed = true
                                validateLongPressHandled = false
                            }
                        } else if (event.type == KeyEventType.KeyUp) {
                            val longPressHandled = validateLongPressHandled
                            val pressed = validateKeyPressed
                            validateKeyPressed = false
                            validateLongPressHandled = false
                            // A release after the long click has fired, or with no press seen
                            // here, does not also count as a click.
                            if (pressed && !longPressHandled) onSeriesClick(series[current])
                        }
                        true
                    }
                    Key.Menu -> {
                        // Menu fires the long-click action at once on key down, with no hold
                        // needed.
                        if (isKeyDown) onSeriesLongClick(series[current])
                        true
                    }
                    Key.DirectionLeft -> {
                        if (isKeyDown) {
                            // Column 0 hands focus back to the categories, e.g. index 16 exits
                            // while 17 moves to 16.
                            if (current % 8 == 0) onMoveLeftToCategories() else moveTo(current - 1)
                        }
                        true
                    }
                    Key.DirectionRight -> {
                        // Stops at column 7 and at the last item, e.g. index 15 or the final cell
                        // in a short last row does not move.
                        if (isKeyDown && current % 8 != 7 && current < series.lastIndex) moveTo(current + 1)
                        true
                    }
                    Key.DirectionUp -> {
                        // Moves one row up; indices 0 to 7 are the top row and stay put.
                        if (isKeyDown && current >= 8) moveTo(current - 8)
                        true
                    }
                    Key.DirectionDown -> {
                        // Moves only if a cell exists directly below, e.g. with 20 items
                        // (lastIndex 19) index 12 stays because 20 is out of range.
                        if (isKeyDown && current + 8 <= series.lastIndex) moveTo(current + 8)
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
        state = gridState,
        contentPadding = PaddingValues(start = 8.dp, top = 0.dp, end = 12.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by series_id, so ids must be unique within the list, as lazy grid keys
        // must be.
        itemsIndexed(
            items = series,
            key = { _, item -> item.series_id }
        ) { index, item ->
            SeriesGridItem(
                index = index,
                series = item,
                seriesList = series,
                logicalFocusIndex = logicalFocusIndex,
                onSeriesSelected = onSeriesSelected,
                navigationRequestVersion = { navigationRequestVersion += it },
                onSeriesLongClick = onSeriesLongClick,
                onSeriesClick = onSeriesClick,
                isGridFocused = focused,
                playlistCacheKey = playlistCacheKey
            )
        }
    }
}

/**
 * Clamps the index, then sets the logical index, reports it and bumps the navigation version by
 * one, in that order; state writes go through lambdas so it can run from both the key handler and
 * the focus-request effect. An empty list does nothing.
 */
private fun moveLogicalFocus(
    series: List<XtreamSeries>,
    onSeriesSelected: (Int) -> Unit,
    logicalFocusIndex: (Int) -> Unit,
    navigationRequestVersion: (Int) -> Unit,
    index: Int
) {
    if (series.isEmpty()) return
    val target = index.coerceIn(0, series.lastIndex)
    logicalFocusIndex(target)
    onSeriesSelected(target)
    navigationRequestVersion(1)
}
