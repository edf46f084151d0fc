package com.miberix.miberix

/**
 * Polish text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val polishTexts: Map<DomTextKey, String> = mapOf(
)
