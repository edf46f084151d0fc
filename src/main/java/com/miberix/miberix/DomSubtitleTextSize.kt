/*
 * Subtitle text size choices, each with its stored string, a Float size and a label key;
 * fromStoredValue decodes with NORMAL passed alongside all constants.
 */
package com.miberix.miberix

enum class DomSubtitleTextSize(
    val storageValue: String,
    val fractionalSize: Float,
    val labelKey: DomTextKey
) {
    /**
     * fractionalSize grows from 0.045 for SMALL to 0.074 for EXTRA_LARGE.
     */
    SMALL("SMALL", 0.045f, DomTextKey.SUBTITLE_VALUE_SMALL),
    NORMAL("NORMAL", 0.0533f, DomTextKey.SUBTITLE_VALUE_NORMAL),
    LARGE("LARGE", 0.062f, DomTextKey.SUBTITLE_VALUE_LARGE),
    EXTRA_LARGE("EXTRA_LARGE", 0.074f, DomTextKey.SUBTITLE_VALUE_EXTRA_LARGE);

    companion object {
        fun fromStoredValue(value: String?): DomSubtitleTextSize =
            decodeSubtitleEnum(value, values(), NORMAL, DomSubtitleTextSize::storageValue)
    }
}
