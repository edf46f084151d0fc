/*
 * Pairs a focus kind with an optional language, which defaults to null.
 */
package com.miberix.miberix

internal data class LanguageDialogFocusTarget(
    val kind: LanguageDialogFocusKind,
    val language: DomAppLanguage? = null,
)
