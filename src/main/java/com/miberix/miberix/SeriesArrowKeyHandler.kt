/*
 * Key handler for one series grid cell that turns D-pad key-down events into focus moves. Left and
 * Right target index minus or plus one, and Up and Down target the given upSeriesIndex and
 * downSeriesIndex, each only when the matching has-flag is set. Every such move goes through
 * requestExactSeriesFocus with the grid state and coroutine scope. With no neighbour, Left and Up
 * send focus to backFocusRequester, while Right and Down do nothing. All four arrows are consumed
 * either way, so default focus search never sees them; other keys and non-key-down events return
 * false.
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

internal class SeriesArrowKeyHandler(
  private val hasSeriesOnLeft: Boolean,
  private val index: Int,
  private val itemsIndexed: LazyGridItemScope,
  private val hasSeriesOnRight: Boolean,
  private val hasSeriesAbove: Boolean,
  private val upSeriesIndex: Int,
  private val hasSeriesBelow: Boolean,
  private val downSeriesIndex: Int,
  private val seriesItems: List<XtreamSeries>,
  private val seriesGridState: LazyGridState,
  private val focusScope: CoroutineScope,
  private val seriesFocusRequesters: List<FocusRequester>,
  private val backFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Key-up and other event types fall through unconsumed.
    return if (event.type == KeyEventType.KeyDown) {
      when (event.key) {
        Key.DirectionLeft -> {
          if (hasSeriesOnLeft) {
            // Example: from index 4, Left requests focus for index 3.
            requestExactSeriesFocus(
              seriesItems = seriesItems,
              seriesGridState = seriesGridState,
              focusScope = focusScope,
              seriesFocusRequesters = seriesFocusRequesters,
              index = index - 1
            )
          } else {
            // runCatching swallows any failure thrown by requestFocus, so the key is still
            // consumed.
            runCatching { backFocusRequester.requestFocus() }
          }
          true
        }

        Key.DirectionRight -> {
          if (hasSeriesOnRight) {
            requestExactSeriesFocus(
              seriesItems = seriesItems,
              seriesGridState = seriesGridState,
              focusScope = focusScope,
              seriesFocusRequesters = seriesFocusRequesters,
              index = index + 1
            )
          }
          true
        }

        Key.DirectionUp -> {
          if (hasSeriesAbove) {
            requestExactSeriesFocus(
              seriesItems = seriesItems,
              seriesGridState = seriesGridState,
              focusScope = focusScope,
              seriesFocusRequesters = seriesFocusRequesters,
              index = upSeriesIndex
            )
          } else {
            runCatching { backFocusRequester.requestFocus() }
          }
          true
        }

        Key.DirectionDown -> {
          if (hasSeriesBelow) {
            requestExactSeriesFocus(
              seriesItems = seriesItems,
              seriesGridState = seriesGridState,
              focusScope = focusScope,
              seriesFocusRequesters = seriesFocusRequesters,
              index = downSeriesIndex
            )
          }
          true
        }

        else -> false
      }
    } else {
      false
    }
  }
}
