package com.miberix.miberix

/**
 * Hindi text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val hindiTexts: Map<DomTextKey, String> = mapOf(
)
