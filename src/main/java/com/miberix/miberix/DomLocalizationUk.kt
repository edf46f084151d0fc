package com.miberix.miberix

/**
 * Ukrainian text for each DomTextKey, held as a read-only Map built once when this file's top-level
 * properties are first initialized.
 */
val ukrainianTexts: Map<DomTextKey, String> = mapOf(
)
