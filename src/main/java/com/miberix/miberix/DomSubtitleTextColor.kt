/*
 * Subtitle text colour choices, each pairing the string written to preferences with a DomTextKey
 * for its label.
 */
package com.miberix.miberix

enum class DomSubtitleTextColor(
    val storageValue: String,
    val labelKey: DomTextKey
) {
    WHITE("WHITE", DomTextKey.SUBTITLE_VALUE_WHITE),
    YELLOW("YELLOW", DomTextKey.SUBTITLE_VALUE_YELLOW);

    companion object {
        fun fromStoredValue(value: String?): DomSubtitleTextColor =
            decodeSubtitleEnum(value, values(), WHITE, DomSubtitleTextColor::storageValue)
    }
}
