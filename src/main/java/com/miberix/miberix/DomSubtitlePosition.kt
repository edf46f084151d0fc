/*
 * Lists subtitle heights with stored string, label key and a bottom padding fraction rising from
 * 0.08 (LOW) to 0.25 (HIGH); unrecognized stored values decode to LOW.
 */
package com.miberix.miberix

enum class DomSubtitlePosition(
    val storageValue: String,
    val bottomPaddingFraction: Float,
    val labelKey: DomTextKey,
) {
    LOW("LOW", 0.08f, DomTextKey.SUBTITLE_VALUE_LOW),
    MEDIUM("MEDIUM", 0.16f, DomTextKey.SUBTITLE_VALUE_MIDDLE),
    HIGH("HIGH", 0.25f, DomTextKey.SUBTITLE_VALUE_HIGH);

    companion object {
        fun fromStoredValue(value: String?): DomSubtitlePosition {
            return decodeSubtitleEnum(value, entries.toTypedArray(), LOW) { option -> option.storageValue }
        }
    }
}
