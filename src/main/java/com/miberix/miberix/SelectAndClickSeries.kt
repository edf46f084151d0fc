/*
 * Click callback: reports index as selected first, then hands the series and index to the click
 * handler.
 */
package com.miberix.miberix

internal class SelectAndClickSeries(
  private val onSelectedSeriesIndexChanged: (Int) -> Unit,
  private val index: Int,
  private val onSeriesClick: (XtreamSeries, Int) -> Unit,
  private val seriesItem: XtreamSeries
) : () -> Unit {
  override fun invoke() {
    onSelectedSeriesIndexChanged(index)
    onSeriesClick(seriesItem, index)
  }
}
