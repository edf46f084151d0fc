/*
 * Saves the selected sort mode for a playlist on the IO dispatcher, then reports the result to the
 * dialog through the shared state objects.
 */
package com.miberix.miberix

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveLiveChannelSort(
    context: Context,
    playlist: Playlist,
    selectedMode: MutableState<DomLiveChannelSort>,
    isSaving: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    val ok = withContext(Dispatchers.IO) {
        DomLiveChannelSortStorage.save(context, playlist, selectedMode.value)
    }
    // Cleared before branching, so the progress state ends on success and on failure alike.
    isSaving.value = false
    if (ok) {
        onDismiss()
    } else {
        saveFailed.value = true
    }
}
