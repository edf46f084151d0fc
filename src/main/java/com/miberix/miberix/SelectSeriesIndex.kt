/*
 * Callback that passes its index and the shared state to setLastFocusedSeriesIndex, then reports
 * the index through onSelectedSeriesIndexChanged.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal class SelectSeriesIndex(
  private val index: Int,
  private val onSelectedSeriesIndexChanged: (Int) -> Unit,
  private val lastFocusedSeriesIndex: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    setLastFocusedSeriesIndex(lastFocusedSeriesIndex, index)
    onSelectedSeriesIndexChanged(index)
  }
}
