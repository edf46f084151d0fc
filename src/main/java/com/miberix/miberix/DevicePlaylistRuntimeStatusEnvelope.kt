/*
 * Wraps runtime status data with an ok flag, an optional error body and a request id.
 */
package com.miberix.miberix

internal data class DevicePlaylistRuntimeStatusEnvelope(
    val ok: Boolean = false,
    val data: DevicePlaylistRuntimeStatusData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
