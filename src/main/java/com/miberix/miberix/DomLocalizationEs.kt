package com.miberix.miberix

/**
 * Spanish text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val spanishTexts: Map<DomTextKey, String> = mapOf(
)
