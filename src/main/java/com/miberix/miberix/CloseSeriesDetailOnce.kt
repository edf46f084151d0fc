/*
 * Wraps closeSeriesDetailOnce as a no-argument callback bound to onBack and the shared handled
 * flag.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal fun CloseSeriesDetailOnce(
    onBack: () -> Unit,
    backAlreadyHandled: MutableState<Boolean>,
): () -> Unit = {
    closeSeriesDetailOnce(onBack, backAlreadyHandled)
}
