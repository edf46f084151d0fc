/*
 * Live TV picture formats, each pairing a stored string with an integer resize mode.
 */
package com.miberix.miberix

enum class DomLiveTvFormat(
    val storageValue: String,
    val resizeMode: Int
) {
    FIT("FIT", 0),
    FILL("FILL", 1),
    ZOOM("ZOOM", 2);

    companion object {
        /**
         * Matching ignores case, so a stored "fill" resolves to FILL. Null or unknown values fall
         * back to FIT.
         */
        fun fromStoredValue(value: String?): DomLiveTvFormat =
            entries.firstOrNull { it.storageValue.equals(value, ignoreCase = true) } ?: FIT

        fun fromResizeMode(resizeMode: Int): DomLiveTvFormat =
            entries.firstOrNull { it.resizeMode == resizeMode } ?: FIT
    }
}
