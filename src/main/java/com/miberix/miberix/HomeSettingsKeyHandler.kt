/*
 * Compose key handler that sends focus to the settings control on D-pad up and reports that key as
 * consumed.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

private class HomeSettingsKeyHandler(
    private val settingsFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event.nativeKeyEvent)
    }

    fun handleKey(keyEvent: android.view.KeyEvent): Boolean {
        // Only key-down matches, so the matching key-up returns false and passes on.
        if (keyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            keyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
            settingsFocusRequester.requestFocus()
            return true
        }
        // Every other key is left for other handlers.
        return false
    }
}
