/*
 * Links a remote identifier string to a local fingerprint string.
 */
package com.miberix.miberix

data class RemotePlaylistBinding(
    val remoteId: String,
    val localFingerprint: String
)
