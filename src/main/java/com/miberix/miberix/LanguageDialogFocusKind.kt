package com.miberix.miberix

/**
 * LANGUAGE stands alongside the CLOSE, CANCEL and VALIDATE focus kinds.
 */
private enum class LanguageDialogFocusKind {
    LANGUAGE,
    CLOSE,
    CANCEL,
    VALIDATE,
}
