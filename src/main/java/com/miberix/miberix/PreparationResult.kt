/*
 * Switches to the main dispatcher before applying M3U sync progress. This way the update, which
 * receives the MutableState holders, runs on the main thread whatever dispatcher calls this.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun preparationResult(
    progress: PremiumM3uSyncProgress,
    request: DomSectionPreparationRequest,
    language: DomAppLanguage,
    sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
    sectionPreparationUiStateState: MutableState<DomSectionPreparationUiState?>,
) {
    withContext(Dispatchers.Main) {
    m3uSectionPreparationUpdate(request, language, progress, sectionPreparationRequestState, sectionPreparationUiStateState)
    }
}
