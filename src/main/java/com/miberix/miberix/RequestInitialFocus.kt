package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

// Focuses the first message, or the close button when there are no messages.
internal suspend fun requestInitialFocus(
    closeFocusRequester: FocusRequester,
    firstMessageFocusRequester: FocusRequester,
    messages: MutableState<List<AdminMessage>>,
) {
    // Waits 120 ms first, so the target row or button has a chance to be composed before focus is
    // requested.
    delay(120)
    // runCatching drops the exception requestFocus throws when its requester is not attached.
    runCatching {
        if (messages.value.isEmpty()) closeFocusRequester.requestFocus()
        else firstMessageFocusRequester.requestFocus()
    }
}
