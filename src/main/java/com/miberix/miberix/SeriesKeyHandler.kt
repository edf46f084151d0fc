/*
 * Moves focus into the series grid on a Right or Down key-down, but only when not loading and the
 * list has items. The target is the last focused index read from the shared state. Any other event
 * is left unconsumed by returning false.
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

internal class SeriesKeyHandler(
  private val isLoading: Boolean,
  private val seriesItems: List<XtreamSeries>,
  private val lastFocusedSeriesIndex: MutableState<Int>,
  private val seriesGridState: LazyGridState,
  private val focusScope: CoroutineScope,
  private val seriesFocusRequesters: List<FocusRequester>
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    return if (event.type == KeyEventType.KeyDown &&
      !isLoading &&
      seriesItems.isNotEmpty() &&
      (event.key == Key.DirectionRight || event.key == Key.DirectionDown)
    ) {
      // Clamping keeps a stale index on a real item, so 12 with 5 items gives 4. The isNotEmpty
      // check matters because a lastIndex of -1 would make coerceIn throw.
      val targetIndex =
        readLastFocusedSeriesIndex(lastFocusedSeriesIndex).coerceIn(0, seriesItems.lastIndex)
      requestExactSeriesFocus(
        seriesItems = seriesItems,
        seriesGridState = seriesGridState,
        focusScope = focusScope,
        seriesFocusRequesters = seriesFocusRequesters,
        index = targetIndex
      )
      true
    } else {
      false
    }
  }
}
