/*
 * Relays each activation event to handleActivationEvent, passing the same screen, home focus and
 * splash state holders every time.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectActivationEvents(
    activationViewModel: ActivationViewModel,
    currentScreen: MutableState<String>,
    homeFocusState: MutableState<String>,
    splashAnimationFinished: MutableState<Boolean>,
    enterAppPendingAfterSplash: MutableState<Boolean>
) {
    // Suspends until the flow ends; a handler still suspended when a newer event arrives is
    // cancelled.
    activationViewModel.events.collectLatest { event ->
        handleActivationEvent(
            currentScreen = currentScreen,
            homeFocusState = homeFocusState,
            splashAnimationFinished = splashAnimationFinished,
            enterAppPendingAfterSplash = enterAppPendingAfterSplash,
            event = event
        )
    }
}
