/*
 * Holds a private function value that delegates strings to normalizeDisplayText.
 */
package com.miberix.miberix

private val FirstDisplayTextNormalizer: (String) -> String = { value -> normalizeDisplayText(value) }
