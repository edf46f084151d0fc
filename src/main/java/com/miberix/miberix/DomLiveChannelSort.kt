package com.miberix.miberix

/**
 * Live channel order in the list UI (does not change watch-history lists).
 */
enum class DomLiveChannelSort(val storageValue: String) {
    /** Keeps the provider's order. */
    PROVIDER("provider"),

    NAME_ASC("name_asc"),
    NAME_DESC("name_desc");

    companion object {
        /**
         * Null or unrecognised stored values fall back to PROVIDER.
         */
        fun fromStorageValue(value: String?): DomLiveChannelSort =
            values().firstOrNull { it.storageValue == value } ?: PROVIDER
    }
}
