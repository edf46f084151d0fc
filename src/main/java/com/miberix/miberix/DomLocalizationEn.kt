package com.miberix.miberix

/**
 * English text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val englishTexts: Map<DomTextKey, String> = mapOf(
)
