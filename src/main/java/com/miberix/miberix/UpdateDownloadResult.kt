/*
 * Outcome of an update download: the manifest with its saved APK file, or a failure message.
 */
package com.miberix.miberix

import java.io.File

sealed interface UpdateDownloadResult {
    data class Ready(
        val update: AppUpdateManifest,
        val apkFile: File,
    ) : UpdateDownloadResult

    data class Failure(val message: String) : UpdateDownloadResult
}
