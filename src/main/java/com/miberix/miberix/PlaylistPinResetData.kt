/*
 * Pin-reset payload: optional request, a poll delay defaulting to 45 seconds, and an applied flag.
 */
package com.miberix.miberix

data class PlaylistPinResetData(
    val pinReset: PlaylistPinResetRequest? = null,

    val pollAfterSeconds: Int = 45,

    val applied: Boolean = false
)
