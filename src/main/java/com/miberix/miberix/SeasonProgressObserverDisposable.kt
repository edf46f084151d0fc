/*
 * Detaches a lifecycle observer from its owner when a Compose disposable effect is disposed.
 */
package com.miberix.miberix

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class SeasonProgressObserverDisposable(
    private val progressLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this observer; any other observers on the owner's lifecycle stay attached.
        progressLifecycleOwner.lifecycle.removeObserver(observer)
    }
}
