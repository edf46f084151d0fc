/*
 * Runs the app update check once, only after activation allows entering the app and the home
 * screen is showing. Until then it returns without touching any state, so callers can retry it
 * later.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun startupUpdateCheck(
    startupUpdateManager: AppUpdateManager,
    startupUpdateCheckStarted: MutableState<Boolean>,
    activationUiState: State<ActivationUiState?>,
    currentScreen: MutableState<String>,
    startupAvailableUpdate: MutableState<AppUpdateManifest?>,
) {
    if (readStartupUpdateCheckStarted(startupUpdateCheckStarted)) return
    if (!readActivationUiState(activationUiState).canEnterApp) return
    if (readCurrentScreen(currentScreen) != "home") return

    // The flag is set before the suspending check, so calls made while the check is suspended
    // return early.
    writeStartupUpdateCheckStarted(startupUpdateCheckStarted, true)
    val updateResult = startupUpdateManager.checkForUpdate()

    val availableUpdate = startupUpdateAvailableOrNull(updateResult)
    writeStartupAvailableUpdate(startupAvailableUpdate, availableUpdate)
}
