package com.miberix.miberix

/**
 * Holds one DomAppLanguage as a single entry.
 */
private data class LanguageDialogEntry(
    val language: DomAppLanguage,
)
