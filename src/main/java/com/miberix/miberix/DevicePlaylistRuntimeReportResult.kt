/*
 * Reported means the site accepted the status, and NoActivation means nothing was sent because no
 * token is stored.
 */
package com.miberix.miberix

/**
 * Outcome of one runtime-status heartbeat; Failed carries the reason for the log.
 */
sealed interface DevicePlaylistRuntimeReportResult {
    data object Reported : DevicePlaylistRuntimeReportResult
    data object NoActivation : DevicePlaylistRuntimeReportResult
    data class Failed(val message: String) : DevicePlaylistRuntimeReportResult
}
