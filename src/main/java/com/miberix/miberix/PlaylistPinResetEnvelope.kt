package com.miberix.miberix

/**
 * Visible only in this file. ok defaults to false, and both data and error may be null.
 */
private data class PlaylistPinResetEnvelope(
    val ok: Boolean = false,
    val data: PlaylistPinResetData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null
)
