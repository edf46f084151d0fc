/*
 * Poll result: an optional pin-reset request and the next poll delay, defaulting to 2 seconds.
 */
package com.miberix.miberix

data class PlaylistPinResetPoll(
    val request: PlaylistPinResetRequest? = null,
    val nextPollSeconds: Int = 2
)
