/*
 * Wraps sync data with an ok flag, an optional error body and a request id, all with defaults.
 */
package com.miberix.miberix

internal data class DevicePlaylistSyncEnvelope(
    val ok: Boolean = false,
    val data: DevicePlaylistSyncData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
