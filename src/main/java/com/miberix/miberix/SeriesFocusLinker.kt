/*
 * Sets a grid cell's focus neighbours to match SeriesArrowKeyHandler. Left and Up go to the
 * adjacent or given series cell, or to backFocusRequester when there is none. Right and Down go to
 * the neighbour, or to FocusRequester.Cancel, which blocks the move.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class SeriesFocusLinker(
  private val hasSeriesOnLeft: Boolean,
  private val seriesFocusRequesters: List<FocusRequester>,
  private val index: Int,
  private val backFocusRequester: FocusRequester,
  private val hasSeriesOnRight: Boolean,
  private val hasSeriesAbove: Boolean,
  private val upSeriesIndex: Int,
  private val hasSeriesBelow: Boolean,
  private val downSeriesIndex: Int
) : (FocusProperties) -> Unit {
  override fun invoke(focusProperties: FocusProperties) {
    focusProperties.left =
      if (hasSeriesOnLeft) seriesFocusRequesters[index - 1] else backFocusRequester
    focusProperties.right = if (hasSeriesOnRight) seriesFocusRequesters[index + 1] else FocusRequester.Cancel
    focusProperties.up =
      if (hasSeriesAbove) seriesFocusRequesters[upSeriesIndex] else backFocusRequester
    focusProperties.down =
      if (hasSeriesBelow) seriesFocusRequesters[downSeriesIndex] else FocusRequester.Cancel
  }
}
