/*
 * Shows M3U sync progress in the section-preparation UI state, counting channels as the items, but
 * only while its request is still the active one.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.m3uSectionPreparationUpdate(
    request: DomSectionPreparationRequest,
    language: DomAppLanguage,
    progress: PremiumM3uSyncProgress,
    sectionPreparationRequestState: MutableState<DomSectionPreparationRequest?>,
    sectionPreparationUiStateState: MutableState<DomSectionPreparationUiState?>
) {
    val currentRequest = sectionPreparationRequestState.value
    // A null or different current request means this preparation was cleared or replaced, so late
    // progress is dropped rather than overwriting the newer state.
    if (currentRequest?.requestId != request.requestId) return

    sectionPreparationUiStateState.value = DomSectionPreparationUiState(
        title = domSectionPreparationTitle(request.section, language),
        statusLabel = progress.statusLabel.domTranslateRuntimeStatus(language),
        itemCount = progress.channels,
        itemLabel = domSectionItemLabel(request.section, progress.channels, language)
    )
}
