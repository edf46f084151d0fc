/*
 * Wraps an ok flag that defaults to false, with data, error and requestId all defaulting to null.
 */
package com.miberix.miberix

internal data class DevicePlaylistCategoryCustomizationEnvelope(
    val ok: Boolean = false,
    val data: DevicePlaylistCategoryCustomizationData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null
)
