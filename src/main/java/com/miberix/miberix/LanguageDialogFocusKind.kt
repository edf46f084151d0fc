/*
 * Lists the four kinds of focus target used by LanguageDialogFocusTarget.
 */
package com.miberix.miberix

internal enum class LanguageDialogFocusKind {
    LANGUAGE,
    CLOSE,
    CANCEL,
    VALIDATE,
}
