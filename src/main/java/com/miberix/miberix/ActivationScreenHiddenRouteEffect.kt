/*
 * Calls the activation view model's onScreenHidden when Compose disposes this route-level effect.
 */
package com.miberix.miberix

import androidx.compose.runtime.DisposableEffectResult

private class ActivationScreenHiddenRouteEffect(
    private val activationViewModel: ActivationViewModel
) : DisposableEffectResult {
    override fun dispose() {
        activationViewModel.onScreenHidden()
    }
}
