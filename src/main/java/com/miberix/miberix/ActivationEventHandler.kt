/*
 * Routes activation events into shared screen state. On EnterApp it sets home focus to "en_direct"
 * and moves to "home", but only when the current screen is "splash" or "activation". Any other
 * screen ignores the event. From splash, if the animation is still running, it raises a pending
 * flag instead of switching, so whoever watches that flag must finish the move later.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState

internal fun handleActivationEvent(
    event: ActivationEvent,
    currentScreen: MutableState<String>,
    homeFocusState: MutableState<String>,
    splashAnimationFinished: MutableState<Boolean>,
    enterAppPendingAfterSplash: MutableState<Boolean>,
) {
    when (event) {
        ActivationEvent.EnterApp -> {
            val screenAtEvent = readCurrentScreen(currentScreen)
            if (screenAtEvent == "splash") {
                writeHomeFocusState(homeFocusState, "en_direct")
                // Defer entering home until the splash animation has finished
                if (readSplashAnimationFinished(splashAnimationFinished)) writeCurrentScreen(currentScreen, "home") else writeEnterAppPendingAfterSplash(enterAppPendingAfterSplash, true)
                    } else if (screenAtEvent == "activation") {
                writeHomeFocusState(homeFocusState, "en_direct")
                writeCurrentScreen(currentScreen, "home")
            }
        }

    }
}
