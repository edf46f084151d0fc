/*
 * Returns the option whose stored string equals the trimmed value ignoring case, else default; "
 * outline " gives OUTLINE.
 */
package com.miberix.miberix

internal fun <T> decodeSubtitleEnum(
    value: String?,
    values: Array<T>,
    default: T,
    storedValue: (T) -> String,
): T {
    val normalized = value?.trim().orEmpty()
    return values.firstOrNull { option ->
        storedValue(option).equals(normalized, ignoreCase = true)
    } ?: default
}
