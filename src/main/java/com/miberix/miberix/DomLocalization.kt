package com.miberix.miberix

import androidx.compose.runtime.Composable

/**
 * One DomTextKey table per language, each held in its own DomLocalization file. AMERICAN_ENGLISH
 * has no table of its own; domText maps it to ENGLISH.
 */
private val textTables: Map<DomAppLanguage, Map<DomTextKey, String>> = mapOf(
    DomAppLanguage.FRENCH to frenchTexts,
    DomAppLanguage.ENGLISH to englishTexts,
    DomAppLanguage.SPANISH to spanishTexts,
    DomAppLanguage.PORTUGUESE_PORTUGAL to portuguesePortugalTexts,
    DomAppLanguage.PORTUGUESE_BRAZIL to brazilianPortugueseTexts,
    DomAppLanguage.GERMAN to germanTexts,
    DomAppLanguage.ITALIAN to italianTexts,
    DomAppLanguage.TURKISH to turkishTexts,
    DomAppLanguage.DUTCH to dutchTexts,
    DomAppLanguage.RUSSIAN to russianTexts,
    DomAppLanguage.POLISH to polishTexts,
    DomAppLanguage.ROMANIAN to romanianTexts,
    DomAppLanguage.UKRAINIAN to ukrainianTexts,
    DomAppLanguage.GREEK to greekTexts,
    DomAppLanguage.SIMPLIFIED_CHINESE to simplifiedChineseTexts,
    DomAppLanguage.HINDI to hindiTexts,
    DomAppLanguage.INDONESIAN to indonesianTexts,
    DomAppLanguage.VIETNAMESE to getVietnameseTexts(),
    DomAppLanguage.THAI to getThaiTexts(),
    DomAppLanguage.JAPANESE to japaneseTexts,
    DomAppLanguage.KOREAN to koreanTexts,
    DomAppLanguage.LINGALA to lingalaTexts,
    DomAppLanguage.SWAHILI to swahiliTexts,
    DomAppLanguage.KITUBA to kitubaTexts,
)

/**
 * Non-composable lookup, for callers that already know the language or run outside composition.
 * Both lookups use getValue, so a language without a table, or a key missing from a language's
 * table, throws NoSuchElementException instead of showing another language's text.
 */
fun domText(language: DomAppLanguage, key: DomTextKey): String {
    // American English has no table of its own and uses the English texts.
    val lookupLanguage = if (language == DomAppLanguage.AMERICAN_ENGLISH) DomAppLanguage.ENGLISH else language
    return textTables.getValue(lookupLanguage).getValue(key)
}

/**
 * Receiver form of domText(language, key), with the same lookup rules. Its JVM name differs
 * because both forms take the same two parameters on the JVM.
 */
@JvmName("domTextIn")
fun DomAppLanguage.domText(key: DomTextKey): String = domText(this, key)

/**
 * Composable overload that takes the language from LocalDomLanguageController rather than from an
 * argument.
 */
@Composable
fun domText(key: DomTextKey): String = domText(LocalDomLanguageController.current.language, key)
