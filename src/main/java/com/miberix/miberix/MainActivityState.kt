/*
 * Gives screen routing, the splash and the startup update check single-call access to Compose
 * state holders. Any write through them recomposes everything that reads the same holder.
 */
package com.miberix.miberix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// State helpers of the app shell that top-level routers and checks share with MainActivity. Each
// one only reads or assigns the holder it is given; the holders themselves live in MainActivity.

internal fun readCurrentScreen(state: MutableState<String>): String = state.value

internal fun setCurrentScreen(state: MutableState<String>, screen: String) { state.value = screen }

internal fun writeCurrentScreen(state: MutableState<String>, screen: String) { state.value = screen }

internal fun writeHomeFocusState(state: MutableState<String>, focus: String) { state.value = focus }

internal fun isSplashAnimationFinished(state: MutableState<Boolean>): Boolean = state.value

internal fun readSplashAnimationFinished(state: MutableState<Boolean>): Boolean = state.value

internal fun isEnterAppPending(state: MutableState<Boolean>): Boolean = state.value

internal fun setEnterAppPending(state: MutableState<Boolean>, pending: Boolean) { state.value = pending }

/**
 * The flag lives in the same holder that isEnterAppPending reads and setEnterAppPending writes.
 */
internal fun writeEnterAppPendingAfterSplash(state: MutableState<Boolean>, pending: Boolean) { state.value = pending }

internal fun readStartupUpdateCheckStarted(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStartupUpdateCheckStarted(state: MutableState<Boolean>, started: Boolean) { state.value = started }

/**
 * Passing null clears any update stored earlier.
 */
internal fun writeStartupAvailableUpdate(state: MutableState<AppUpdateManifest?>, update: AppUpdateManifest?) { state.value = update }

/**
 * A state not yet collected reads as the view model's starting state, which cannot enter the app.
 */
internal fun readActivationUiState(state: State<ActivationUiState?>): ActivationUiState = state.value ?: ActivationUiState()

/**
 * Returns the holder's value as is, null included.
 */
internal fun readConnectedPlaylist(state: MutableState<Playlist?>): Playlist? = state.value
