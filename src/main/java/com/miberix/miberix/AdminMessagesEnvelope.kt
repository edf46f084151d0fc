/*
 * Server response shape: an ok flag plus remote messages, both defaulted.
 */
package com.miberix.miberix

internal data class AdminMessagesEnvelope(
    val ok: Boolean = false,
    val messages: List<RemoteAdminMessage> = emptyList()
)
