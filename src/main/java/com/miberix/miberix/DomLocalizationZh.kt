package com.miberix.miberix

/**
 * Simplified Chinese text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val simplifiedChineseTexts: Map<DomTextKey, String> = mapOf(
)
