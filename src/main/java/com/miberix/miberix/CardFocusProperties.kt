/*
 * Configures D-pad focus for one playlist card: the first card goes up to backFocus, the last down
 * to addBtnFocus, and sideways moves are blocked.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * D-pad focus properties for each card in the playlist list.
 */
class CardFocusProperties(
    private val index: Int,
    private val backFocus: FocusRequester,
    private val lastIndex: Int,
    private val addBtnFocus: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // With a single card, index 0 is also lastIndex, so both rules apply.
        if (index == 0) focusProperties.up = backFocus
        if (index == lastIndex) focusProperties.down = addBtnFocus
        focusProperties.left = FocusRequester.Cancel
        focusProperties.right = FocusRequester.Cancel
    }
}
