/*
 * Wraps one DomAppLanguage; entries compare equal when their languages do.
 */
package com.miberix.miberix

internal data class LanguageDialogEntry(
    val language: DomAppLanguage,
)
