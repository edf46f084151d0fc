package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes download progress to the dialog state on the main thread.
internal class DownloadProgressUpdater(
    private val update: AppUpdateManifest,
    private val state: MutableState<UpdateDialogState>,
) {
    suspend operator fun invoke(progress: UpdateDownloadProgress) {
        // Compose state is written on the main thread; immediate skips the redispatch when the
        // caller is already there.
        withContext(Dispatchers.Main.immediate) {
            state.value = UpdateDialogState.Downloading(update, progress)
        }
    }
}
