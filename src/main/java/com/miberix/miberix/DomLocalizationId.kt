package com.miberix.miberix

/**
 * Indonesian text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val indonesianTexts: Map<DomTextKey, String> = mapOf(
)
