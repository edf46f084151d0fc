/*
 * Calls onSave with the draft. On success it only calls onDismiss and leaves isSaving as it is. On
 * failure or an exception it resets isSaving and sets saveFailed so the user can edit and retry.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun saveDraft(
    onSave: suspend (Set<String>) -> Boolean,
    normalizedDraft: Set<String>,
    onDismiss: () -> Unit,
    isSaving: MutableState<Boolean>,
    saveFailed: MutableState<Boolean>
) {
    // Cancellation propagates; any other failure counts as an unsuccessful save.
    val saved = try {
        onSave(normalizedDraft)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        false
    }
    if (saved) {
        onDismiss()
    } else {
        isSaving.value = false
        saveFailed.value = true
    }
}
