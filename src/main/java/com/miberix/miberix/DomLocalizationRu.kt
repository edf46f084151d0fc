package com.miberix.miberix

/**
 * Russian text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val russianTexts: Map<DomTextKey, String> = mapOf(
)
