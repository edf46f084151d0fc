package com.miberix.miberix

/**
 * Greek text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val greekTexts: Map<DomTextKey, String> = mapOf(
)
