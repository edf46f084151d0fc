/*
 * Switches an Xtream sync progress update to the main dispatcher and passes it to
 * sectionPreparationUiUpdate, so the Compose state writes happen on the main thread.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sectionPreparationDispatch(
    progress: PremiumXtreamSyncProgress,
    request: DomSectionPreparationRequest,
    language: DomAppLanguage,
    sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
    sectionPreparationUiStateState: MutableState<DomSectionPreparationUiState?>
) {
    // The caller suspends until the update has run; the withContext receiver supplies the
    // CoroutineScope that sectionPreparationUiUpdate needs.
    withContext(Dispatchers.Main) {
        sectionPreparationUiUpdate(
            request = request,
            language = language,
            progress = progress,
            sectionPreparationRequestState = sectionPreparationRequestState,
            sectionPreparationUiStateState = sectionPreparationUiStateState
        )
    }
}
