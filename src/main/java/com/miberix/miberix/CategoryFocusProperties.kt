/*
 * Supplies Compose focus properties for a category item: moving left goes to the active category's
 * requester, and moving right goes either to the player action button or, through
 * FocusRequester.Cancel, nowhere when nothing is playing.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class CategoryFocusProperties(
    private val activeCategoryFocusRequester: FocusRequester,
    private val playerActionFocusRequester: FocusRequester,
    private val playingChannelState: MutableState<XtreamChannel?>
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.left = activeCategoryFocusRequester
        // Direita só leva ao botão do player quando há um canal tocando.
        focusProperties.right = if (playingChannelState.value != null) playerActionFocusRequester else FocusRequester.Cancel
    }
}
