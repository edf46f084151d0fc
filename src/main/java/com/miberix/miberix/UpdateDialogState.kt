/*
 * Models each stage the update dialog can show, from checking through download to a ready APK file
 * or a failure message.
 */
package com.miberix.miberix

import java.io.File

internal sealed interface UpdateDialogState {
    data object Checking : UpdateDialogState
    data object UpToDate : UpdateDialogState
    data class Available(val update: AppUpdateManifest) : UpdateDialogState
    /**
     * Replaced wholesale on each progress report.
     */
    data class Downloading(
        val update: AppUpdateManifest,
        val progress: UpdateDownloadProgress,
    ) : UpdateDialogState
    data class Ready(
        val update: AppUpdateManifest,
        val apkFile: File,
    ) : UpdateDialogState
    data class Failure(val message: String) : UpdateDialogState
}
