/*
 * Six possible results of one playlist validation attempt.
 */
package com.miberix.miberix

enum class PlaylistValidationAttempt {
    VALID,
    EXPIRED_SUBSCRIPTION,
    INVALID_CREDENTIALS,
    INVALID_CONTENT,
    CONNECTION_FAILURE,
    RETRYABLE_FAILURE
}
