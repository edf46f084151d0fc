/*
 * Key-event callback for the language dialog that handles only arrow key presses. On a directional
 * key-down it asks languageDialogNextFocusTarget for the next target, passing the current focused
 * target, the key, the dialog entries and the selected language. It then hands that target to
 * requestDialogFocus along with the pending target and the request serial.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class LanguageDialogKeyHandler(
    private val languageDialogEntries: List<LanguageDialogEntry>,
    private val focusedTarget: MutableState<LanguageDialogFocusTarget?>,
    private val selectedLanguage: MutableState<DomAppLanguage>,
    private val pendingFocusTarget: MutableState<LanguageDialogFocusTarget>,
    private val focusRequestSerial: MutableState<Int>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so they are left for other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        if (
            event.key != Key.DirectionLeft &&
            event.key != Key.DirectionRight &&
            event.key != Key.DirectionUp &&
            event.key != Key.DirectionDown
        ) {
            return false
        }
        val next = languageDialogNextFocusTarget(
            focusedTarget.readFocusedTarget(),
            event.key,
            languageDialogEntries,
            selectedLanguage.readSelectedLanguage()
        )
        focusedTarget.requestDialogFocus(pendingFocusTarget, focusRequestSerial, next)
        return true
    }
}
