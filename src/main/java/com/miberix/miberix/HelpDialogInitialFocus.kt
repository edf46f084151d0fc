/*
 * Requests initial focus for the help dialog, ignoring any thrown exception.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestHelpDialogInitialFocus(
    requester: FocusRequester,
) {
    runCatching { requester.requestFocus() }
}
