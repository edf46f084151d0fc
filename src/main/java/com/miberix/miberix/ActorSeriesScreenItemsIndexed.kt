/*
 * Builds one cell of a seven-column series grid for a given index. It works out which neighbouring
 * cells exist, wraps that in focus properties and an arrow-key handler, and prepares focus and
 * click callbacks. It then passes all of these to ActorSeriesCard. The class is built once with
 * the shared lists, requesters and state, and invoke is called for each grid cell. Each remember
 * is keyed on every value its object captures, so a handler is rebuilt only when one of those
 * values changes.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * One cell of the actor's series grid, wired for D-pad navigation between neighbouring cells.
 */
class ActorSeriesScreenItemsIndexed(
    private val items: List<XtreamSeries>,
    private val seriesItems: List<XtreamSeries>,
    private val categoryNames: Map<String, String>,
    private val seriesFocusRequesters: List<FocusRequester>,
    private val backFocusRequester: FocusRequester,
    private val seriesGridState: LazyGridState,
    private val focusScope: CoroutineScope,
    private val metadataScopeKey: String?,
    private val metadataLimiter: Semaphore,
    private val loadSeriesInfo: suspend (Int) -> SeriesInfoResponse?,
    private val goldAccent: Color,
    private val focusGreen: Color,
    private val lastFocusedSeriesIndex: MutableState<Int>,
    private val onSelectedSeriesIndexChanged: (Int) -> Unit,
    private val onSeriesClick: (Int, XtreamSeries) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The card's data comes from items, while the neighbour checks below are bounded by
        // seriesItems.size. seriesFocusRequesters is indexed with the same index, so it must hold
        // a requester for every cell.
        val seriesItem = items[index]
        // The grid is laid out in seven columns.
        val columnCount = 7
        // Column within the row, e.g. index 15 gives col 1, so it has a left neighbour; index 13
        // gives col 6, the last column.
        val col = index % columnCount
        val hasLeft = col > 0
        // A right neighbour also needs a next item, so the last cell of a short final row has
        // none, e.g. with 10 series, index 9 (col 2) has no right.
        val hasRight = col < columnCount - 1 && index + 1 < seriesItems.size
        // Up and down targets are one full row away, e.g. with 10 series, index 5 goes up to -2
        // (none) and down to 12, which is not below 10, so there is no cell below.
        val goUpTarget = index - columnCount
        val goDownTarget = index + columnCount
        val hasUp = goUpTarget >= 0
        val hasDown = goDownTarget < seriesItems.size
        // A missing category id or unknown id gives an empty label rather than null.
        val categoryText = categoryNames[seriesItem.category_id].orEmpty()
        // The focus rules depend only on position and requesters, so they are recreated when the
        // index or grid shape changes.
        val focusPropertiesBlock = remember(
            hasLeft, seriesFocusRequesters, index, backFocusRequester,
            hasRight, hasUp, goUpTarget, hasDown, goDownTarget
        ) {
            ActorSeriesFocusProperties(
                hasLeft = hasLeft,
                seriesFocusRequesters = seriesFocusRequesters,
                index = index,
                backFocusRequester = backFocusRequester,
                hasRight = hasRight,
                hasUp = hasUp,
                goUpTarget = goUpTarget,
                hasDown = hasDown,
                goDownTarget = goDownTarget
            )
        }
        // The key handler also captures the item scope, grid state and coroutine scope, so a
        // change to any of them rebuilds it.
        val previewKeyHandler = remember(
            hasLeft, seriesItems, seriesGridState, seriesFocusRequesters, focusScope, index, scope,
            backFocusRequester, hasRight, hasUp, goUpTarget, hasDown, goDownTarget
        ) {
            SeriesArrowKeyHandler(
                hasSeriesOnLeft = hasLeft,
                index = index,
                itemsIndexed = scope,
                hasSeriesOnRight = hasRight,
                hasSeriesAbove = hasUp,
                upSeriesIndex = goUpTarget,
                hasSeriesBelow = hasDown,
                downSeriesIndex = goDownTarget,
                seriesItems = seriesItems,
                seriesGridState = seriesGridState,
                focusScope = focusScope,
                seriesFocusRequesters = seriesFocusRequesters,
                backFocusRequester = backFocusRequester
            )
        }
        // onPreviewKeyEvent sees key events before the card's own handlers, so the arrow handler
        // can act on D-pad presses first.
        val cardModifier = Modifier
            .focusRequester(seriesFocusRequesters[index])
            .focusProperties { focusPropertiesBlock(this) }
            .onPreviewKeyEvent(previewKeyHandler)
        // The focus callback is given the shared lastFocusedSeriesIndex state along with the
        // selection callback.
        val onFocused = remember(lastFocusedSeriesIndex, index, onSelectedSeriesIndexChanged) {
            SelectSeriesIndex(
                index = index,
                onSelectedSeriesIndexChanged = onSelectedSeriesIndexChanged,
                lastFocusedSeriesIndex = lastFocusedSeriesIndex
            )
        }
        // This is keyed on seriesItem so that a click never passes a series from an earlier
        // composition.
        val onClick = remember(onSelectedSeriesIndexChanged, index, onSeriesClick, seriesItem) {
            ActorSeriesClick(
                onSelectedSeriesIndexChanged = onSelectedSeriesIndexChanged,
                index = index,
                onSeriesClick = onSeriesClick,
                seriesItem = seriesItem
            )
        }
        ActorSeriesCard(
            series = seriesItem,
            metadataScopeKey = metadataScopeKey,
            categoryLabel = categoryText,
            metadataLimiter = metadataLimiter,
            loadSeriesInfo = loadSeriesInfo,
            modifier = cardModifier,
            goldAccent = goldAccent,
            focusGreen = focusGreen,
            onFocused = onFocused,
            onClick = onClick,
        )
    }
}
