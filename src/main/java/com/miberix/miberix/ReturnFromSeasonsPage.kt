/*
 * Binds returnFromSeasonsPage to the watch-restore flag and seasons-page state as a no-argument
 * callback.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal fun ReturnFromSeasonsPage(
    isWatchFocusRestorePending: MutableState<Boolean>,
    showSeasonEpisodesPage: MutableState<Boolean>,
): () -> Unit = {
    returnFromSeasonsPage(isWatchFocusRestorePending, showSeasonEpisodesPage)
}
