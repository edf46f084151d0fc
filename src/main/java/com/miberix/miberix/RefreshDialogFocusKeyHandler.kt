package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

/**
 * Gestione tastiera della finestra di scelta refresh: finché è attivo il focus iniziale,
 * Giù porta il focus sulla prima sezione e le altre frecce vengono consumate.
 */
internal class RefreshDialogFocusKeyHandler(
    private val refreshState: MutableState<RefreshDialogState>,
    private val isInitialFocusActive: MutableState<Boolean>,
    private val firstSectionFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val state = refreshState.value

        // Acts only on key-down, in section choice, while the initial focus is active. Otherwise
        // it returns false so the event goes on.
        if (state != RefreshDialogState.SELECT_SECTION || !isInitialFocusActive.value || event.type != KeyEventType.KeyDown) {
            return false
        }

        return when (event.key) {
            Key.DirectionDown -> {
                // Down is consumed even if requestFocus fails.
                runCatching { firstSectionFocusRequester.requestFocus() }
                true
            }
            // The other arrows are consumed so focus cannot leave its initial target.
            Key.DirectionUp,
            Key.DirectionLeft,
            Key.DirectionRight -> true
            else -> false
        }
    }
}
