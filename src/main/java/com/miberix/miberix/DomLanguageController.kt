package com.miberix.miberix

import androidx.compose.runtime.compositionLocalOf

/**
 * Data-class equality compares the lambda too, usually by reference.
 */
data class DomLanguageController(
    val language: DomAppLanguage,
    val updateLanguage: (DomAppLanguage) -> Unit
)

/**
 * MainActivity provides the controller built from the stored language. Without a provider the
 * default reads French, the app's default language, and ignores language changes.
 */
val LocalDomLanguageController = compositionLocalOf {
    DomLanguageController(DomAppLanguage.FRENCH) { }
}
