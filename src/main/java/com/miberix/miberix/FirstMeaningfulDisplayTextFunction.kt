/*
 * Exposes normalizeDisplayText as a private String-to-String function object.
 */
package com.miberix.miberix

private object FirstMeaningfulDisplayTextFunction : (String) -> String {
    override fun invoke(text: String): String = normalizeDisplayText(text)
}
