/*
 * Holds a bootstrap reply: an ok flag, optional data or error body, and a request id.
 */
package com.miberix.miberix

internal data class BootstrapEnvelope(
    val ok: Boolean = false,
    val data: BootstrapData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null,
)
