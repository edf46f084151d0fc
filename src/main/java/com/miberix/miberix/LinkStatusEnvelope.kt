/*
 * Wraps a link status response, with ok defaulting to false and data, error and requestId
 * defaulting to null.
 */
package com.miberix.miberix

internal data class LinkStatusEnvelope(
    val ok: Boolean = false,
    val data: LinkStatusData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
