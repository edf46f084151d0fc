/*
 * Reports focus on the stored row index as an IPTV_CATEGORY section.
 */
package com.miberix.miberix

private class SeriesCategoryPanelFocusSectionAction(
    private val onSectionFocused: (SeriesCategoryType, Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onSectionFocused(SeriesCategoryType.IPTV_CATEGORY, index)
    }
}
