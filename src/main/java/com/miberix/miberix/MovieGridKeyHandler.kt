/*
 * Turns remote key events into moves of the movie grid's logical focus index and into film clicks.
 * Each handled arrow computes a target index, writes it to logicalFocusIndex, reports it through
 * onMovieSelected and bumps navigationRequestVersion. OK is split over two events. The press sets
 * validateKeyPressed and clears validateLongPressHandled. The release opens the film only when the
 * press was seen and the long press did not claim it. The two flags are MutableStates shared with
 * the grid's long-press effect, so both sides must hold the same instances for the order down,
 * long press, up to hold.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote keys of the movie grid, which holds the focus itself and moves a logical index over its
 * cells. Arrows move by one cell or one row of `columns`; Left from the first column goes to the
 * categories. OK pressed and released opens the movie; held, the grid's long-press effect takes
 * it (validateLongPressHandled), and the release then does nothing.
 */
internal class MovieGridKeyHandler(
    private val movies: List<XtreamMovie>,
    private val columns: Int,
    private val onMoveLeftToCategories: () -> Unit,
    private val logicalFocusIndex: MutableIntState,
    private val onMovieSelected: (Int) -> Unit,
    private val navigationRequestVersion: MutableIntState,
    private val validateKeyPressed: MutableState<Boolean>,
    private val validateLongPressHandled: MutableState<Boolean>,
    private val onMovieLongClick: (XtreamMovie) -> Unit,
    private val onMovieClick: (XtreamMovie) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (movies.isEmpty()) {
            // An empty grid only lets Left through to the categories.
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                onMoveLeftToCategories()
                return true
            }
            return false
        }
        // After the list shrinks, the stored index can be past the end. For example, 50 with 30
        // films is used as 29. An empty list never reaches this point, so lastIndex is at least 0.
        val current = logicalFocusIndex.intValue.coerceIn(0, movies.lastIndex)
        val isValidate = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
        if (isValidate) {
            when (event.type) {
                KeyEventType.KeyDown -> {
                    // Repeats of a held key keep the first press; the long press is timed from it.
                    if (!validateKeyPressed.value) {
                        validateKeyPressed.value = true
                        validateLongPressHandled.value = false
                    }
                }
                KeyEventType.KeyUp -> {
                    val longPressHandled = validateLongPressHandled.value
                    // A release with no press seen here began elsewhere (e.g. OK on the categories).
                    val pressed = validateKeyPressed.value
                    validateKeyPressed.value = false
                    validateLongPressHandled.value = false
                    // The film opened is the one under the focus at release time. A release whose
                    // press the long-press effect already handled, or whose press was never seen
                    // here, opens nothing.
                    if (pressed && !longPressHandled) onMovieClick(movies[current])
                }
            }
            // Every OK event is consumed, including types other than down and up, so none of them
            // reaches another key handler.
            return true
        }
        // Releases and other non-press events of the non-OK keys are returned unhandled.
        if (event.type != KeyEventType.KeyDown) return false
        // columns must be at least 1, because this remainder and the row divisions below throw for
        // zero. For example, with 5 columns, index 7 is column 2 of row 1.
        val column = current % columns
        val target = when (event.key) {
            Key.DirectionLeft -> {
                if (column == 0) {
                    onMoveLeftToCategories()
                    return true
                }
                current - 1
            }
            // The right edge and the last cell keep the focus in place.
            Key.DirectionRight -> if (column < columns - 1 && current + 1 <= movies.lastIndex) current + 1 else current
            // The first row keeps the focus; there is nothing above the grid.
            Key.DirectionUp -> if (current - columns >= 0) current - columns else current
            // Down from a row with a shorter row below lands on that row's last movie.
            Key.DirectionDown -> when {
                current + columns <= movies.lastIndex -> current + columns
                // Take 5 columns and 13 films (last index 12). From 9, the target 14 is past the
                // end, but row 1 is above row 2, so the focus goes to 12. From 11 the focus is
                // already on the last row, so it stays.
                current / columns < movies.lastIndex / columns -> movies.lastIndex
                else -> current
            }
            else -> return false
        }
        logicalFocusIndex.intValue = target
        onMovieSelected(target)
        // Bumped even when the index did not change, so the grid scrolls the cell into view again.
        navigationRequestVersion.intValue += 1
        return true
    }
}
