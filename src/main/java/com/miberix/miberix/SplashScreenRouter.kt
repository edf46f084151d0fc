/*
 * Chooses where the splash screen leads once its animation has finished, using the pending-entry
 * flag and the activation UI state.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun routeSplashScreen(
    currentScreen: MutableState<String>,
    splashAnimationFinished: MutableState<Boolean>,
    enterAppPendingAfterSplash: MutableState<Boolean>,
    activationUiState: State<ActivationUiState>
) {
    if (readCurrentScreen(currentScreen) != "splash") return
    if (!isSplashAnimationFinished(splashAnimationFinished)) return
    // A pending entry takes priority over activation and is cleared first, so it routes to home
    // only once.
    if (isEnterAppPending(enterAppPendingAfterSplash)) {
        setEnterAppPending(enterAppPendingAfterSplash, false)
        setCurrentScreen(currentScreen, "home")
        return
    }
    if (activationUiState.value.showCelebration) {
        setCurrentScreen(currentScreen, "activation")
        return
    }
    // Otherwise splash stays while loading, during the startup check, or when entry is already
    // allowed.
    if (!activationUiState.value.isLoading &&
        !activationUiState.value.isStartupCheck &&
        !activationUiState.value.canEnterApp
    ) {
        setCurrentScreen(currentScreen, "activation")
    }
}
