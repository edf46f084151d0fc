/*
 * Renders one cell of a seven-column movie grid, working out from the cell's index which
 * neighbouring cells exist and attaching focus routing, a key handler, focus tracking and click
 * handling to an ActorMovieCard. The column comes from index modulo 7 and the vertical neighbours
 * from index minus or plus 7. Those flags feed MovieFocusProperties and MovieItemKeyHandler, which
 * are remembered so they are rebuilt only when their inputs change. The grid state, coroutine
 * scope, focus requester list and last-focused index state are passed into every cell that this
 * instance renders.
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

/**
 * Builds modifier, focus properties, and key handler for each movie in the 7-column grid.
 */
class ActorMovieGridItem(
    private val items: List<XtreamMovie>,
    private val movies: List<XtreamMovie>,
    private val movieFocusRequesters: List<FocusRequester>,
    private val backFocusRequester: FocusRequester,
    private val movieGridState: LazyGridState,
    private val focusScope: CoroutineScope,
    private val goldAccent: Color,
    private val focusGreen: Color,
    private val lastFocusedMovieIndexState: MutableState<Int>,
    private val onSelectedMovieIndexChanged: (Int) -> Unit,
    private val onMovieClick: (XtreamMovie, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The card's movie comes from items, while the neighbour checks below are measured against
        // movies.size.
        val item = items[index]
        // For example, index 13 gives column 6, the last column, so no right neighbour is offered.
        val col = index % 7
        val hasLeftCol = col > 0
        // A right neighbour also needs a next movie to exist: with 16 movies, index 15 sits in
        // column 1 but has none.
        val hasRightCol = col < 6 && index + 1 < movies.size
        // With index 3, upIdx is -4, so hasUpRow is false on the first row.
        val upIdx = index - 7
        val downIdx = index + 7
        val hasUpRow = upIdx >= 0
        // With 15 movies, index 10 gives downIdx 17, which is not below 15, so no row below is
        // reported.
        val hasDownRow = downIdx < movies.size

        // Each cell registers its own requester, so movieFocusRequesters needs an entry at every
        // rendered index.
        val baseModifier = Modifier.focusRequester(movieFocusRequesters[index])

        // The keys list every captured value, so a new object is built only when one of them
        // changes.
        val focusProperties = remember(
            hasLeftCol, movieFocusRequesters, index, backFocusRequester,
            hasRightCol, hasUpRow, upIdx, hasDownRow, downIdx,
        ) {
            MovieFocusProperties(
                hasLeftCol = hasLeftCol,
                movieFocusRequesters = movieFocusRequesters,
                index = index,
                backFocusRequester = backFocusRequester,
                hasRightCol = hasRightCol,
                hasUpRow = hasUpRow,
                upIdx = upIdx,
                hasDownRow = hasDownRow,
                downIdx = downIdx,
            )
        }

        val keyHandler = remember(
            hasLeftCol, movies, movieGridState, movieFocusRequesters, focusScope, index,
            scope, backFocusRequester, hasRightCol, hasUpRow, upIdx, hasDownRow, downIdx,
        ) {
            MovieItemKeyHandler(
                hasMovieOnLeft = hasLeftCol,
                index = index,
                thisItemsIndexed = scope,
                hasMovieOnRight = hasRightCol,
                hasMovieAbove = hasUpRow,
                upMovieIndex = upIdx,
                hasMovieBelow = hasDownRow,
                downMovieIndex = downIdx,
                movies = movies,
                movieGridState = movieGridState,
                focusScope = focusScope,
                movieFocusRequesters = movieFocusRequesters,
                backFocusRequester = backFocusRequester,
            )
        }

        val finalModifier = baseModifier
            .focusProperties(focusProperties)
            .onPreviewKeyEvent(keyHandler)

        // The focus action receives the shared last-focused index state along with this cell's
        // index.
        val onFocused = remember(lastFocusedMovieIndexState, index, onSelectedMovieIndexChanged) {
            SelectMovieIndexAction(
                index = index,
                onSelectedMovieIndexChanged = onSelectedMovieIndexChanged,
                lastFocusedMovieIndex = lastFocusedMovieIndexState,
            )
        }
        // The click action captures this cell's index and movie, which is why both are among its
        // keys.
        val onClick = remember(onSelectedMovieIndexChanged, index, onMovieClick, item) {
            MovieClickAction(
                onSelectedMovieIndexChanged = onSelectedMovieIndexChanged,
                index = index,
                onMovieClick = onMovieClick,
                movie = item,
            )
        }

        ActorMovieCard(
            item = item,
            modifier = finalModifier,
            goldAccent = goldAccent,
            focusGreen = focusGreen,
            onFocused = onFocused,
            onClick = onClick,
        )
    }
}
