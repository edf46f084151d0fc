/*
 * Handles arrow key presses for a single movie item, using neighbour flags and indices the caller
 * precomputes. Left and Up move to the adjacent or above movie through requestExactMovieFocus, or
 * to the back requester at the grid's edge. Right and Down move only when a neighbour exists.
 * Every arrow KeyDown is consumed, even when focus does not move, so the event goes no further.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class MovieItemKeyHandler(
    private val hasMovieOnLeft: Boolean,
    private val index: Int,
    private val thisItemsIndexed: LazyGridItemScope,
    private val hasMovieOnRight: Boolean,
    private val hasMovieAbove: Boolean,
    private val upMovieIndex: Int,
    private val hasMovieBelow: Boolean,
    private val downMovieIndex: Int,
    private val movies: List<XtreamMovie>,
    private val movieGridState: LazyGridState,
    private val focusScope: CoroutineScope,
    private val movieFocusRequesters: List<FocusRequester>,
    private val backFocusRequester: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionLeft -> {
                    if (hasMovieOnLeft) {
                        requestExactMovieFocus(
                            movies = movies,
                            gridState = movieGridState,
                            scope = focusScope,
                            movieFocusRequesters = movieFocusRequesters,
                            targetIndex = index - 1,
                        )
                    } else {
                        // runCatching discards any exception from requestFocus, so a failed
                        // request still ends with the event consumed.
                        runCatching { backFocusRequester.requestFocus() }
                    }
                    return true
                }

                Key.DirectionRight -> {
                    // At the right edge the press is swallowed without moving focus.
                    if (hasMovieOnRight) {
                        requestExactMovieFocus(
                            movies = movies,
                            gridState = movieGridState,
                            scope = focusScope,
                            movieFocusRequesters = movieFocusRequesters,
                            targetIndex = index + 1,
                        )
                    }
                    return true
                }

                Key.DirectionUp -> {
                    if (hasMovieAbove) {
                        // upMovieIndex is used as given, so the caller must keep it a valid index
                        // whenever hasMovieAbove is true.
                        requestExactMovieFocus(
                            movies = movies,
                            gridState = movieGridState,
                            scope = focusScope,
                            movieFocusRequesters = movieFocusRequesters,
                            targetIndex = upMovieIndex,
                        )
                    } else {
                        runCatching { backFocusRequester.requestFocus() }
                    }
                    return true
                }

                Key.DirectionDown -> {
                    // Down mirrors Right: with no movie below, the key is consumed and focus stays
                    // put.
                    if (hasMovieBelow) {
                        requestExactMovieFocus(
                            movies = movies,
                            gridState = movieGridState,
                            scope = focusScope,
                            movieFocusRequesters = movieFocusRequesters,
                            targetIndex = downMovieIndex,
                        )
                    }
                    return true
                }
            }
        }
        // Key-up events and non-arrow keys return false and stay available to other handlers.
        return false
    }
}
