/*
 * Lists subtitle edge effects with their stored string and label key; unknown, blank or null
 * stored values decode to SHADOW.
 */
package com.miberix.miberix

enum class DomSubtitleEdge(val storageValue: String, val labelKey: DomTextKey) {
    SHADOW("SHADOW", DomTextKey.SUBTITLE_VALUE_SHADOW),
    OUTLINE("OUTLINE", DomTextKey.SUBTITLE_VALUE_OUTLINE),
    NONE("NONE", DomTextKey.SUBTITLE_VALUE_NONE);

    companion object {
        fun fromStoredValue(value: String?): DomSubtitleEdge {
            return decodeSubtitleEnum(value, entries.toTypedArray(), SHADOW) { option -> option.storageValue }
        }
    }
}
