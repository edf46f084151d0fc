/*
 * Ends a lifecycle subscription by detaching the given observer from the activity lifecycle when
 * Compose disposes this effect.
 */
package com.miberix.miberix

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ActivityLifecycleObserverEffect(
    private val activityLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without removal, the observer would keep receiving events after leaving composition.
        activityLifecycle.removeObserver(observer)
    }
}
