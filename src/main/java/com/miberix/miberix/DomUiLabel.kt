package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * Le libellé français est renvoyé tel quel ; les autres langues passent
 * par la clé de traduction correspondante.
 */
fun domUiLabel(language: DomAppLanguage, key: DomTextKey, frenchLabel: String): String =
    if (language == DomAppLanguage.FRENCH) frenchLabel else domText(language, key)

/**
 * Reads the language from the composition local, so the label follows language changes.
 */
@Composable
fun domUiLabel(key: DomTextKey, frenchLabel: String): String =
    domUiLabel(LocalDomLanguageController.current.language, key, frenchLabel)

/**
 * Same rule as domUiLabel: French returns the given label, other languages use the player text
 * key.
 */
fun domPlayerLabel(language: DomAppLanguage, key: DomPlayerTextKey, frenchLabel: String): String =
    if (language == DomAppLanguage.FRENCH) frenchLabel else domPlayerText(language, key)

@Composable
fun domPlayerLabel(key: DomPlayerTextKey, frenchLabel: String): String =
    domPlayerLabel(LocalDomLanguageController.current.language, key, frenchLabel)
