/*
 * Drives an activation screen: it loads an activation snapshot from ActivationRepository, maps it
 * to an ActivationUiState exposed as a StateFlow, and sends one-off ActivationEvent values such as
 * EnterApp through a buffered channel. Work starts with initialize at construction and continues
 * through refresh or a polling loop. Each path stores the latest snapshot in a shared field, then
 * lets ActivationPolicy choose between a celebration, entering the app, or more polling. Each
 * start of a load, refresh or poll cancels the previous job of the same kind. Polling needs
 * onScreenVisible and onScreenHidden to bracket the screen's lifetime.
 */
package com.miberix.miberix

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

class ActivationViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val repository = ActivationRepository(application.applicationContext)

    /**
     * Matches the state initialize sets, so collectors see the startup label before the first load
     * finishes.
     */
    private val _uiState = MutableStateFlow(
        ActivationUiState(
            true,
            true,
            true,
            statusLabel = "Vérification de votre appareil..."
        )
    )

    val uiState: StateFlow<ActivationUiState> = _uiState.asStateFlow()

    /**
     * The buffer lets send return without a waiting collector, and receiveAsFlow hands each event
     * to only one collector.
     */
    private val eventChannel = Channel<ActivationEvent>(Channel.BUFFERED)
    val events: Flow<ActivationEvent> = eventChannel.receiveAsFlow()

    /**
     * Null until a load succeeds; this decides whether later calls refresh the snapshot or start
     * over.
     */
    private var snapshot: ActivationSnapshot? = null
    private var pollingJob: Job? = null
    private var operationJob: Job? = null
    /**
     * Gates startPolling and ends the polling loop once cleared.
     */
    private var screenVisible = false

    init {
        initialize()
    }

    fun onScreenVisible() {
        if (screenVisible) return
        screenVisible = true

        // At construction the screen is not yet visible, so the first load skips polling; the
        // later visible callback then finds a snapshot and does a silent refresh, which starts
        // polling.
        if (snapshot != null) {
            refresh(silent = true)
        } else if (operationJob?.isActive != true) {
            initialize()
        }
    }

    fun onScreenHidden() {
        screenVisible = false
        // Only polling stops; a running load or refresh continues, but it will not restart polling
        // while hidden.
        pollingJob?.cancel()
        pollingJob = null
    }

    fun onRefresh() {
        // Blocks a manual refresh while one is busy or the startup check is still running.
        if (_uiState.value.isBusy || _uiState.value.isStartupCheck) return
        refresh(silent = false)
    }

    fun onCelebrationFinished() {
        val current = snapshot ?: return
        viewModelScope.launch {
            // If acknowledging fails, the current snapshot is kept so the user still enters the
            // app.
            val acknowledged = runCatching { repository.markSuccessAcknowledged(current) }
                .getOrDefault(current)
            snapshot = acknowledged
            _uiState.value = _uiState.value.copy(showCelebration = false)
            eventChannel.send(ActivationEvent.EnterApp)
        }
    }

    private fun initialize() {
        operationJob?.cancel()
        operationJob = viewModelScope.launch {
            _uiState.value = ActivationUiState(
                true,
                true,
                true,
                statusLabel = "Vérification de votre appareil..."
            )

            try {
                val loaded = repository.initialize()
                snapshot = loaded
                // Celebration is checked before auto-enter, so a snapshot meeting both shows the
                // celebration and EnterApp waits for onCelebrationFinished.
                when {
                    ActivationPolicy.shouldCelebrate(loaded) -> beginCelebration(loaded)
                    ActivationPolicy.shouldAutoEnter(loaded) -> {
                        _uiState.value = toUiState(loaded)
                        eventChannel.send(ActivationEvent.EnterApp)
                    }
                    else -> {
                        _uiState.value = toUiState(loaded)
                        startPolling()
                    }
                }
            } catch (error: Throwable) {
                showError(error)
            }
        }
    }

    private fun refresh(silent: Boolean) {
        operationJob?.cancel()
        operationJob = viewModelScope.launch {
            if (!silent) {
                _uiState.value = _uiState.value.copy(
                    isBusy = true,
                    message = "Vérification en cours..."
                )
            }

            try {
                val refreshed = refreshSnapshot()
                // A silent refresh keeps the null message from toUiState; a manual one shows the
                // policy's refresh message.
                _uiState.value = toUiState(refreshed).let { base ->
                    if (silent) {
                        base
                    } else {
                        base.copy(message = ActivationPolicy.manualRefreshMessage(refreshed))
                    }
                }
                if (ActivationPolicy.shouldCelebrate(refreshed)) {
                    beginCelebration(refreshed)
                } else if (!refreshed.canEnterApp) {
                    startPolling()
                } else {
                    eventChannel.send(ActivationEvent.EnterApp)
                }
            } catch (error: Throwable) {
                // A failed silent refresh keeps the last good screen and only adds the message,
                // instead of switching to the error state.
                if (silent && snapshot != null) {
                    _uiState.value = _uiState.value.copy(
                        isBusy = false,
                        message = humanMessage(error)
                    )
                } else {
                    showError(error)
                }
            }
        }
    }

    private suspend fun refreshSnapshot(): ActivationSnapshot {
        // With no snapshot yet, a refresh falls back to a full initialize.
        val refreshed = snapshot?.let { repository.refresh(it) } ?: repository.initialize()
        snapshot = refreshed
        return refreshed
    }

    private fun beginCelebration(updated: ActivationSnapshot) {
        // Stops polling so no later tick overwrites the celebration state.
        pollingJob?.cancel()
        pollingJob = null
        _uiState.value = toUiState(updated).copy(
            isBusy = false,
            showCelebration = true
        )
    }

    private fun startPolling() {
        // Also refuses to poll while the celebration is showing.
        if (!screenVisible || _uiState.value.showCelebration) return
        pollingJob?.cancel()
        // Computed once per start: 1 becomes 3 seconds, 60 becomes 30, and no snapshot gives 5.
        val interval = snapshot?.pollAfterSeconds?.coerceIn(3, 30) ?: 5
        pollingJob = viewModelScope.launch {
            while (screenVisible) {
                delay(interval * 1000L)
                // With no snapshot, the tick is skipped and the loop waits again.
                val current = snapshot ?: continue
                try {
                    val refreshed = repository.refresh(current)
                    snapshot = refreshed
                    _uiState.value = toUiState(refreshed)
                    if (ActivationPolicy.shouldCelebrate(refreshed)) {
                        beginCelebration(refreshed)
                        return@launch
                    }
                    if (refreshed.canEnterApp) {
                        // The loop clears its own reference before leaving, so onScreenHidden has
                        // nothing to cancel.
                        pollingJob = null
                        eventChannel.send(ActivationEvent.EnterApp)
                        return@launch
                    }
                } catch (error: Throwable) {
                    // Failures are ignored; the next tick tries again.
                }
            }
        }
    }

    /**
     * All leading flags are false, and the message and celebration are cleared; callers copy the
     * result to add busy, message or celebration state.
     */
    private fun toUiState(value: ActivationSnapshot): ActivationUiState {
        return ActivationUiState(
            false,
            false,
            false,
            linkCode = value.linkCode,
            qrUrl = value.qrUrl,
            linkStatus = value.linkStatus,
            statusLabel = ActivationPolicy.statusLabel(value.linkStatus, value.entitlement),
            statusTone = ActivationPolicy.tone(value.linkStatus, value.entitlement),
            entitlement = value.entitlement,
            canEnterApp = value.canEnterApp,
            showCelebration = false,
            message = null,
            pollAfterSeconds = value.pollAfterSeconds
        )
    }

    private fun showError(error: Throwable) {
        val currentSnapshot = snapshot
        // With a snapshot, the link code and QR data stay visible under an error status; without
        // one, only the error is shown.
        _uiState.value = if (currentSnapshot != null) {
            toUiState(currentSnapshot).copy(
                isBusy = false,
                statusLabel = "Connexion impossible",
                statusTone = ActivationTone.ERROR,
                message = humanMessage(error)
            )
        } else {
            ActivationUiState(
                false,
                false,
                statusLabel = "Connexion impossible",
                statusTone = ActivationTone.ERROR,
                message = humanMessage(error)
            )
        }
    }

    private fun accessRefusalMessage(value: ActivationSnapshot): String {
        return when (value.entitlement.state) {
            "trial_expired" -> "L'essai est terminé. Activez une licence depuis le site officiel."
            "license_suspended" -> "Cette licence est suspendue. Contactez l'assistance."
            "device_suspended" -> "Cet appareil est suspendu. Contactez l'assistance."
            else -> "Aucun droit actif n'a encore été confirmé par le serveur."
        }
    }

    private fun humanMessage(error: Throwable): String {
        // API exceptions show their own message; network failures say that checking will resume
        // automatically.
        return when (error) {
            is ActivationApiException -> error.message
            is IOException -> "Vérifiez la connexion Internet. La vérification reprendra automatiquement."
            else -> "Une erreur inattendue est survenue. Réessayez."
        }
    }
}
