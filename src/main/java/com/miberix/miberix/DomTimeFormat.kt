package com.miberix.miberix

enum class DomTimeFormat(
    val storageValue: String,
    val clockPattern: String
) {
    H24("24H", "HH:mm"),
    /**
     * In date-format patterns, HH runs 00 to 23, while hh runs 01 to 12 and a adds the AM/PM
     * marker, so 13:05 shows as 01:05 PM.
     */
    H12("12H", "hh:mm a");

    companion object {
        fun fromStoredValue(value: String?): DomTimeFormat {
            // Case is ignored, so "12h" gives H12. Null or unmatched text gives H24, and so does
            // any saved value left behind if a storageValue changes.
            return entries.firstOrNull { it.storageValue.equals(value, ignoreCase = true) }
                ?: H24
        }
    }
}
