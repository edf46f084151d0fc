/*
 * Links one mode entry's focus to the entries above and below it, and cancels moves past either
 * end and all sideways moves.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class AspectRatioFocusLinks(
    private val index: Int,
    private val modeFocusRequesters: List<FocusRequester>,
    private val modes: List<String>
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.up = if (index == 0) FocusRequester.Cancel else modeFocusRequesters[index - 1]
        // modeFocusRequesters needs a requester for every index in modes, or this lookup throws.
        properties.down = if (index == modes.lastIndex) FocusRequester.Cancel else modeFocusRequesters[index + 1]
        properties.left = FocusRequester.Cancel
        properties.right = FocusRequester.Cancel
    }
}
