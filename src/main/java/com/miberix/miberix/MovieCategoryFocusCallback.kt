/*
 * Forwards focus on an IPTV category row as onSectionFocused(IPTV_CATEGORY, stored index).
 */
package com.miberix.miberix

internal class MovieCategoryFocusCallback(
    private val onSectionFocused: (MovieCategoryType, Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSectionFocused(com.miberix.miberix.MovieCategoryType.IPTV_CATEGORY, index)
    }
}
