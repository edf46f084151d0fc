package com.miberix.miberix

/**
 * Portuguese (Portugal) text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val portuguesePortugalTexts: Map<DomTextKey, String> = mapOf(
)
