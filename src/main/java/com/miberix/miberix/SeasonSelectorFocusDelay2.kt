package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class SeasonSelectorFocusDelay2(
    private val seasonSelectorFocusRequester: FocusRequester,
    private val seasonSelectorExpanded: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Move focus back to the selector before collapsing the season menu.
        runCatching { seasonSelectorFocusRequester.requestFocus() }
        // A failed focus request is ignored, and the 40 ms pause still keeps the collapse after
        // the focus request.
        delay(40)
        seasonSelectorExpanded.value = false
    }
}
