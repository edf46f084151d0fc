package com.miberix.miberix

/**
 * Data-class equality compares the lambda too, usually by reference.
 */
data class DomLanguageController(
    val language: DomAppLanguage,
    val updateLanguage: (DomAppLanguage) -> Unit
)
