/*
 * Enumerates keys for shared text labels, covering device activation, account sync, profile
 * loading and general fields.
 */
package com.miberix.miberix

enum class DomCommonTextKey {
    DEVICE_VERIFY,
    DEVICE_CODE,
    DEVICE_CODE_HINT,
    DEVICE_CODE_UNIQUE,
    DEVICE_ACTIVATED,
    ACCOUNT_SYNCED,
    PROFILE_LOADING,
    APPLICATION,
    SYSTEM,
    NAME,
    TYPE,
    TIME,
    DATE,
    ENABLE,
    EPISODE
}
