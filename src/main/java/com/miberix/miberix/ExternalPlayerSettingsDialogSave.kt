/*
 * Saves the draft selections through onSave and dismisses on success; if onSave returns false or
 * throws, it clears the saving flag and sets the failure flag.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun saveExternalPlayerSelections(
    onSave: suspend (DomExternalPlayerSelections) -> Boolean,
    onDismiss: () -> Unit,
    draftSelectionsState: MutableState<DomExternalPlayerSelections>,
    isSavingState: MutableState<Boolean>,
    saveFailedState: MutableState<Boolean>,
) {
    // Any failure other than cancellation counts as an unsuccessful save.
    val saved = try {
        onSave(draftSelectionsState.value)
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than showing up as a failed save.
        throw cancellation
    } catch (_: Throwable) {
        false
    }
    if (saved) {
        onDismiss()
    } else {
        isSavingState.value = false
        saveFailedState.value = true
    }
}
