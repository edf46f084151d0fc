/*
 * Handles key events for the loaded movie grid. A Right or Down key press, while not loading and
 * with a non-empty list, sends focus to the last focused movie through requestExactMovieFocus and
 * consumes the event. Every other event returns false.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class LoadedGridKeyHandler(
    private val isLoading: Boolean,
    private val movies: List<XtreamMovie>,
    private val lastFocusedMovieIndex: MutableState<Int>,
    private val movieGridState: LazyGridState,
    private val focusScope: CoroutineScope,
    private val movieFocusRequesters: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        var handled = false
        if (event.type == KeyEventType.KeyDown &&
            !isLoading &&
            movies.isNotEmpty()
        ) {
            when (event.key) {
                Key.DirectionRight,
                Key.DirectionDown -> {
                    // The stored index can be out of range once the list shrinks, so it is
                    // clamped: a stored 12 with 5 movies becomes 4. The isNotEmpty check matters
                    // because coerceIn(0, -1) would throw.
                    requestExactMovieFocus(
                        movies = movies,
                        gridState = movieGridState,
                        scope = focusScope,
                        movieFocusRequesters = movieFocusRequesters,
                        targetIndex = lastFocusedMovieIndex.value.coerceIn(0, movies.lastIndex),
                    )
                    handled = true
                }
            }
        }
        return handled
    }
}
