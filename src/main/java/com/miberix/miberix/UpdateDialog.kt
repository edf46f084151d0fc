/*
 * Shows one dialog that walks through the app-update steps: checking, up to date, available,
 * downloading, verified and ready, or failed. A single remembered UpdateDialogState decides what
 * is drawn, and each step draws a message plus an action row. Button clicks call checkUpdate and
 * downloadUpdate, which move that state forward from coroutines in the dialog's scope. A lifecycle
 * observer keeps the install-permission flag current. A focus effect keyed on the step's class
 * moves D-pad focus to the new action button.
 */
package com.miberix.miberix

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.miberix.miberix.ui.theme.white
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The update panel: check, download with its size and SHA-256 checks, then install through the
 * FileProvider, asking first for the unknown-sources permission when it is missing. Opened from
 * Settings it starts with a check; opened from the startup prompt with the update already found, it
 * starts at Available and offers "update now" or "later".
 */
@Composable
internal fun UpdateDialog(
    onDismiss: () -> Unit,
    startupUpdate: AppUpdateManifest? = null,
) {
    val context = LocalContext.current
    // Remembered without keys, so the same manager serves every recomposition; it is built on the
    // application context rather than the activity.
    val updateManager = remember { AppUpdateManager(context.applicationContext) }
    // Read only on the first composition: a non-null startupUpdate starts at Available, otherwise
    // at Checking; a later change to startupUpdate does not reset the step.
    val state = remember {
        mutableStateOf<UpdateDialogState>(
            startupUpdate?.let { UpdateDialogState.Available(it) } ?: UpdateDialogState.Checking
        )
    }
    val scope = rememberCoroutineScope()
    val actionFocusRequester = remember { FocusRequester() }
    // Re-read on every resume, so coming back from the permission screen shows INSTALL at once.
    var canInstall by remember { mutableStateOf(updateManager.canInstallPackages()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is removed and added again if the owner changes, and
    // removed when the dialog leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) canInstall = updateManager.canInstallPackages()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, so it runs once per dialog; the startup path skips the network check because
    // the update is already known.
    LaunchedEffect(Unit) {
        if (startupUpdate == null) checkUpdate(updateManager, state)
    }
    // Focus follows the action button each time the step changes.
    LaunchedEffect(state.value::class) {
        // The short wait lets the new step's button be composed and attached first; runCatching
        // covers steps with no focusable action (Checking, Downloading), where requestFocus on an
        // unattached requester throws.
        delay(100)
        runCatching { actionFocusRequester.requestFocus() }
    }

    // Outside taps are ignored, but back still calls onDismiss at any step, including
    // mid-download; if that removes the dialog, rememberCoroutineScope is cancelled along with the
    // download coroutine.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .width(440.dp)
                .wrapContentHeight()
                .premiumDialogSurface(rememberPremiumDialogShape())
                .padding(horizontal = 22.dp, vertical = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = domText(DomTextKey.UPDATE),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(16.dp))
                // The branches are chosen by the state's type; Available, Downloading, Ready and
                // Failure carry the data they show.
                when (val current = state.value) {
                    UpdateDialogState.Checking -> {
                        CircularProgressIndicator(color = premiumDialogViolet, modifier = Modifier.size(34.dp))
                        Spacer(Modifier.height(12.dp))
                        UpdateMessage(domUpdateText(DomUpdateTextKey.CHECKING))
                    }
                    UpdateDialogState.UpToDate -> {
                        UpdateMessage(domUpdateText(DomUpdateTextKey.UP_TO_DATE))
                        UpdateActions(onDismiss) {
                            UpdateButton(domUpdateText(DomUpdateTextKey.CHECK), actionFocusRequester) {
                                scope.launch { checkUpdate(updateManager, state) }
                            }
                        }
                    }
                    is UpdateDialogState.Available -> {
                        UpdateMessage(domUpdateValue(DomUpdateTextKey.AVAILABLE, current.update.versionName))
                        // Blank notes, for example only spaces, hide the notes box entirely; long
                        // notes are capped at 160 dp.
                        if (current.update.releaseNotes.isNotBlank()) {
                            Spacer(Modifier.height(10.dp))
                            Text(
                                text = current.update.releaseNotes,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(max = 160.dp)
                                    .background(premiumDialogCard, RoundedCornerShape(10.dp))
                                    .padding(12.dp),
                                color = white.copy(alpha = 0.78f),
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                            )
                        }
                        // The label follows how the dialog was opened, not how Available was
                        // reached, so a startup dialog keeps "update now" even after a re-check
                        // from Failure.
                        val downloadLabel = if (startupUpdate != null) {
                            domStartupUpdatePromptLabel(DomStartupUpdatePromptLabel.UPDATE_NOW)
                        } else {
                            domUpdateText(DomUpdateTextKey.DOWNLOAD)
                        }
                        UpdateActions(onDismiss, startupUpdate != null) {
                            UpdateButton(downloadLabel, actionFocusRequester) {
                                // Passes the update captured by this branch, so the download uses
                                // the exact manifest that is on screen.
                                downloadUpdate(scope, updateManager, state, current.update)
                            }
                        }
                    }
                    is UpdateDialogState.Downloading -> {
                        UpdateMessage(domUpdateValue(DomUpdateTextKey.DOWNLOADING, current.update.versionName))
                        Spacer(Modifier.height(14.dp))
                        // The lambda form reads fraction at draw time, so progress changes redraw
                        // the bar without recomposing the rest of the column.
                        LinearProgressIndicator(
                            progress = { current.progress.fraction },
                            modifier = Modifier.fillMaxWidth().height(6.dp),
                            color = premiumDialogFocusBorder,
                            trackColor = premiumDialogCard,
                        )
                        Spacer(Modifier.height(6.dp))
                        // toInt truncates, so a fraction of 0.457 shows "45 %" and 100 % appears
                        // only once fraction reaches 1.
                        Text(
                            text = "${(current.progress.fraction * 100).toInt()} %",
                            color = white.copy(alpha = 0.64f),
                            fontSize = 12.sp,
                        )
                    }
                    is UpdateDialogState.Ready -> {
                        UpdateMessage(domUpdateText(DomUpdateTextKey.VERIFIED))
                        // canInstall is refreshed on resume, so after the user grants the
                        // permission and comes back, the hint disappears and the button becomes
                        // INSTALL.
                        if (!canInstall) {
                            Spacer(Modifier.height(8.dp))
                            UpdateMessage(domUpdateText(DomUpdateTextKey.PERMISSION_HINT))
                        }
                        UpdateActions(onDismiss) {
                            if (canInstall) {
                                UpdateButton(domUpdateText(DomUpdateTextKey.INSTALL), actionFocusRequester) {
                                    // A thrown error when starting the installer becomes a Failure
                                    // step; its CHECK button then starts again from a fresh check
                                    // rather than reusing apkFile.
                                    runCatching { updateManager.install(current.apkFile) }.onFailure {
                                        state.value = UpdateDialogState.Failure("Impossible d’ouvrir l’installation Android.")
                                    }
                                }
                            } else {
                                UpdateButton(domUpdateText(DomUpdateTextKey.AUTHORIZE), actionFocusRequester) {
                                    runCatching { updateManager.openInstallPermissionSettings() }.onFailure {
                                        state.value = UpdateDialogState.Failure("Impossible d’ouvrir l’autorisation d’installation.")
                                    }
                                }
                            }
                        }
                    }
                    is UpdateDialogState.Failure -> {
                        // The message is passed through domUpdateFailure before display, in the
                        // fixed red error colour.
                        UpdateMessage(domUpdateFailure(current.message), Color(0xFFFF6B6B))
                        UpdateActions(onDismiss) {
                            UpdateButton(domUpdateText(DomUpdateTextKey.CHECK), actionFocusRequester) {
                                scope.launch { checkUpdate(updateManager, state) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Setting Checking before the suspending call shows the spinner while the check runs; the when is
 * exhaustive over UpdateCheckResult, so every result ends in exactly one dialog step.
 */
private suspend fun checkUpdate(updateManager: AppUpdateManager, state: MutableState<UpdateDialogState>) {
    state.value = UpdateDialogState.Checking
    state.value = when (val result = updateManager.checkForUpdate()) {
        UpdateCheckResult.UpToDate -> UpdateDialogState.UpToDate
        is UpdateCheckResult.Available -> UpdateDialogState.Available(result.update)
        is UpdateCheckResult.Failure -> UpdateDialogState.Failure(result.message)
    }
}

/**
 * Not suspending: it switches the state at once and then starts the download in the given scope,
 * so the caller's click handler returns immediately.
 */
private fun downloadUpdate(
    scope: CoroutineScope,
    updateManager: AppUpdateManager,
    state: MutableState<UpdateDialogState>,
    update: AppUpdateManifest,
) {
    // Built before the coroutine starts, from the same update and state, and called for each
    // progress report that downloadUpdate gives.
    val progressUpdater = DownloadProgressUpdater(update, state)
    // Switching to Downloading at 0 of sizeBytes before launching removes the Available button, so
    // a second click cannot start a second download.
    state.value = UpdateDialogState.Downloading(update, UpdateDownloadProgress(0L, update.sizeBytes))
    scope.launch {
        // The final result replaces whatever progress state is showing: Ready carries the apkFile
        // from the result for the install step, and Failure carries its message.
        state.value = when (val result = updateManager.downloadUpdate(update) { progressUpdater(it) }) {
            is UpdateDownloadResult.Ready -> UpdateDialogState.Ready(result.update, result.apkFile)
            is UpdateDownloadResult.Failure -> UpdateDialogState.Failure(result.message)
        }
    }
}

@Composable
private fun UpdateMessage(text: String, color: Color = white) {
    Text(text = text, color = color, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 22.sp)
}

/**
 * The step's own action, then the closing one: "later" for the startup prompt, otherwise "close".
 */
@Composable
private fun UpdateActions(
    onDismiss: () -> Unit,
    startupPrompt: Boolean = false,
    action: @Composable () -> Unit,
) {
    // Both buttons get equal weight, so the row splits evenly whatever the label lengths.
    Spacer(Modifier.height(18.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Box(Modifier.weight(1f)) { action() }
        Box(Modifier.weight(1f)) {
            // The close button gets no focus requester, so the step-change focus effect always
            // lands on the step's own action.
            UpdateButton(
                text = if (startupPrompt) {
                    domStartupUpdatePromptLabel(DomStartupUpdatePromptLabel.LATER)
                } else {
                    domUiLabel(DomTextKey.CLOSE, "FERMER")
                },
                focusRequester = null,
                onClick = onDismiss,
            )
        }
    }
}

@Composable
private fun UpdateButton(text: String, focusRequester: FocusRequester?, onClick: () -> Unit) {
    // Pressed wins over focused: the button scales to 0.95 while pressed, to 1.05 while focused,
    // and to 1 otherwise.
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(targetValue = if (isPressed) 0.95f else if (isFocused) 1.05f else 1f, label = "updateButtonScale")
    // Indication is null, so the scale, fill and border changes are the only visible feedback;
    // they are drawn after scale, so they grow and shrink with it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .scale(scale)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { isFocused = it.isFocused }
            .background(if (isFocused) premiumDialogViolet.copy(alpha = 0.24f) else premiumDialogCard, RoundedCornerShape(10.dp))
            .border(
                if (isFocused) 2.dp else 1.dp,
                if (isFocused) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.48f),
                RoundedCornerShape(10.dp)
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
