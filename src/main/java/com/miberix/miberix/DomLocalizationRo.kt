package com.miberix.miberix

/**
 * Romanian text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val romanianTexts: Map<DomTextKey, String> = mapOf(
)
