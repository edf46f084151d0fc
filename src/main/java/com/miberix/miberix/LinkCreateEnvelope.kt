/*
 * Wraps a link creation response, with ok defaulting to false and data, error and requestId
 * defaulting to null.
 */
package com.miberix.miberix

internal data class LinkCreateEnvelope(
    val ok: Boolean = false,
    val data: LinkCreateData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
