/*
 * Outcomes of an update check: up to date, an available manifest, or a failure message.
 */
package com.miberix.miberix

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class Available(val update: AppUpdateManifest) : UpdateCheckResult
    data class Failure(val message: String) : UpdateCheckResult
}
