package com.miberix.miberix

/**
 * ok defaults to false and error may be null.
 */
internal data class ApiErrorEnvelope(
    val ok: Boolean = false,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
