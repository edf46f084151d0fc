/*
 * Lists the outcomes a playlist check can report, from valid to connection failure.
 */
package com.miberix.miberix

enum class PlaylistValidationResult {
    VALID,
    EXPIRED_SUBSCRIPTION,
    INVALID_CREDENTIALS,
    INVALID_CONTENT,
    CONNECTION_FAILURE,
}
