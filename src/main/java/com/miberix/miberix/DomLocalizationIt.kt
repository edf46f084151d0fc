package com.miberix.miberix

/**
 * Italian text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val italianTexts: Map<DomTextKey, String> = mapOf(
)
