/*
 * Lists subtitle background choices with their stored string and label key; unknown, blank or null
 * stored values decode to BLACK.
 */
package com.miberix.miberix

enum class DomSubtitleBackground(val storageValue: String, val labelKey: DomTextKey) {
    NONE("NONE", DomTextKey.SUBTITLE_VALUE_NONE),
    SOFT("SOFT", DomTextKey.SUBTITLE_VALUE_SOFT_DARK),
    BLACK("BLACK", DomTextKey.SUBTITLE_VALUE_BLACK);

    companion object {
        fun fromStoredValue(value: String?): DomSubtitleBackground {
            return decodeSubtitleEnum(value, entries.toTypedArray(), BLACK) { option -> option.storageValue }
        }
    }
}
