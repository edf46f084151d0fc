package com.miberix.miberix

/**
 * ok defaults to false, and both data and error may be null.
 */
internal data class PlaylistPinResetEnvelope(
    val ok: Boolean = false,
    val data: PlaylistPinResetData? = null,
    val error: ApiErrorBody? = null,
    val requestId: String? = null
)
