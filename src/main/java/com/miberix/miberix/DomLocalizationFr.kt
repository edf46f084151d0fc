package com.miberix.miberix

/**
 * French text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val frenchTexts: Map<DomTextKey, String> = mapOf(
)
