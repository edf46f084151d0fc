/*
 * Persisted sync snapshot: the last revision string plus remote playlist bindings, empty by
 * default.
 */
package com.miberix.miberix

internal data class DevicePlaylistSyncState(
    val revision: String? = null,
    val bindings: List<RemotePlaylistBinding> = emptyList(),
)
