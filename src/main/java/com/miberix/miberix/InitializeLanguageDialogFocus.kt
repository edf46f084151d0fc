/*
 * Puts the target for the given language into the pending focus target, then raises the focus
 * request serial by one (for example from 4 to 5).
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal fun initializeLanguageDialogFocus(
    initialFocusLanguage: DomAppLanguage,
    pendingFocusTarget: MutableState<LanguageDialogFocusTarget>,
    focusRequestSerial: MutableState<Int>
) {
    pendingFocusTarget.writePendingFocusTarget(initialFocusLanguage.languageFocusTarget())
    focusRequestSerial.writeFocusRequestSerial(focusRequestSerial.readFocusRequestSerial() + 1)
}
