package com.miberix.miberix

/**
 * Visible only in this file; ok defaults to false and error may be null.
 */
private data class ApiErrorEnvelope(
    val ok: Boolean = false,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
