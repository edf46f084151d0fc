/*
 * Brings focus back into the language dialog after it is lost, but only if focus had been
 * established earlier. After waiting 160 ms it checks again, and if the dialog still lacks focus
 * it requests the last stable target through requestDialogFocus.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun restoreLanguageDialogFocus(
    dialogHasFocus: MutableState<Boolean>,
    focusWasEstablished: MutableState<Boolean>,
    lastStableFocusTarget: MutableState<LanguageDialogFocusTarget?>,
    focusedTarget: MutableState<LanguageDialogFocusTarget?>,
    pendingFocusTarget: MutableState<LanguageDialogFocusTarget>,
    focusRequestSerial: MutableState<Int>
) {
    if (dialogHasFocus.readDialogHasFocus() || !focusWasEstablished.readFocusWasEstablished()) return
    // Give focus a short moment to come back on its own before forcing it.
    delay(160)
    if (!dialogHasFocus.readDialogHasFocus()) {
        focusedTarget.requestDialogFocus(pendingFocusTarget, focusRequestSerial, lastStableFocusTarget.readLastStableFocusTarget())
    }
}
