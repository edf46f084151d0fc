/*
 * Drives one VOD stream through a Media3 ExoPlayer and exposes what the screen needs as two
 * StateFlows, one for playback state and one for subtitle style. Player.Listener callbacks and a
 * 500 ms progress loop write into the state, while UI actions call the public methods, which
 * change the player, persist preferences to SharedPreferences and reschedule the controls
 * auto-hide job. Playback errors and a frozen position both end in performRetry, which reloads the
 * same URL at the current position. Subtitle offsets reach the parser through an AtomicLong read
 * at parse time and take effect on a reload. prepare starts playback and release ends the
 * instance, after which several entry points return early.
 */
package movieplayer

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

// Grâce avant de déclencher une relance silencieuse si la lecture se fige.
const val VOD_STALL_DETECTION_TIMEOUT_MS = 12_000L

// Intervalle minimal entre deux recalages automatiques d'une même session.
const val VOD_STALL_RECOVERY_COOLDOWN_MS = 10_000L

// Décale l'origine des sous-titres demandés au parser selon le décalage choisi.
@OptIn(UnstableApi::class)
internal fun adjustedSubtitleOutputOptions(
    outputOptions: SubtitleParser.OutputOptions,
    subtitleOffsetUs: Long,
): SubtitleParser.OutputOptions {
    // Nothing to shift when the parser asks for every cue with no start time (TIME_UNSET) or when
    // the offset is zero, so the options come back untouched.
    if (outputOptions.startTimeUs == C.TIME_UNSET || subtitleOffsetUs == 0L) {
        return outputOptions
    }

    // Subtracting the offset asks the parser for the cues that will land at the requested time
    // once shiftSubtitleCues adds it back: with a 1 s delay (1_000_000 µs) and a request from 10
    // s, cues from 9 s are needed. The result is clamped at 0 so an advance near the start never
    // asks for negative time, and the outputAllCues flag is kept by choosing the matching factory.
    val startTimeUs = (outputOptions.startTimeUs - subtitleOffsetUs).coerceAtLeast(0L)
    return if (outputOptions.outputAllCues) {
        SubtitleParser.OutputOptions.cuesAfterThenRemainingCuesBefore(startTimeUs)
    } else {
        SubtitleParser.OutputOptions.onlyCuesAfter(startTimeUs)
    }
}

// Applique le décalage dans un nouveau CuesWithTiming ; les cues entièrement passées sont ignorées.
@OptIn(UnstableApi::class)
internal fun shiftSubtitleCues(
    cuesWithTiming: CuesWithTiming,
    subtitleOffsetUs: Long,
): CuesWithTiming? {
    // A zero offset returns the same instance rather than a copy.
    if (subtitleOffsetUs == 0L) return cuesWithTiming
    // Cues with no start time are given the offset as their start and keep their duration.
    if (cuesWithTiming.startTimeUs == C.TIME_UNSET) {
        return CuesWithTiming(
            cuesWithTiming.cues,
            subtitleOffsetUs,
            cuesWithTiming.durationUs,
        )
    }

    val originalStartTimeUs = cuesWithTiming.startTimeUs
    val originalDurationUs = cuesWithTiming.durationUs
    val shiftedStartTimeUs = originalStartTimeUs + subtitleOffsetUs

    // Example: a cue at 2 s lasting 1 s with a −5 s advance shifts to −3 s and would end at −2 s,
    // so it lies wholly before zero and null tells the caller to drop it. A cue of unknown
    // duration never takes this branch because its end cannot be computed.
    if (
        shiftedStartTimeUs < 0L &&
        originalDurationUs != C.TIME_UNSET &&
        shiftedStartTimeUs + originalDurationUs <= 0L
    ) {
        return null
    }

    // Cues that start before zero but end after it are cut at zero: a cue at 2 s lasting 4 s with
    // −5 s becomes start 0 with a 1 s duration.
    val startTimeUs = shiftedStartTimeUs.coerceAtLeast(0L)
    val durationUs = if (shiftedStartTimeUs < 0L && originalDurationUs != C.TIME_UNSET) {
        (shiftedStartTimeUs + originalDurationUs).coerceAtLeast(0L)
    } else {
        originalDurationUs
    }

    return CuesWithTiming(cuesWithTiming.cues, startTimeUs, durationUs)
}

/**
 * Pure predicate used by monitorPlaybackStall: a reload is due only while the player wants to play
 * and is READY or BUFFERING, no recovery, resume prompt or error is showing, the position has not
 * advanced for at least 12 s, and at least 10 s have passed since the last automatic reload.
 * Example: stuck for 13 s with the last reload 8 s ago returns false, then true 2 s later.
 */
fun shouldRecoverVodPlaybackStall(
    optimizationEnabled: Boolean,
    playWhenReady: Boolean,
    playbackState: Int,
    isRecovering: Boolean,
    showResumeChoice: Boolean,
    hasError: Boolean,
    stagnantForMs: Long,
    cooldownElapsedMs: Long,
): Boolean = optimizationEnabled &&
    playWhenReady &&
    (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) &&
    !isRecovering &&
    !showResumeChoice &&
    !hasError &&
    stagnantForMs >= VOD_STALL_DETECTION_TIMEOUT_MS &&
    cooldownElapsedMs >= VOD_STALL_RECOVERY_COOLDOWN_MS

/**
 * Owns the main player, the optional scrub-preview player and every coroutine job of one playback
 * screen. The jobs run in scope on Dispatchers.Main.immediate under a SupervisorJob, so one
 * failing job does not cancel the others. playbackKey names the resume entry, and
 * legacyPlaybackKey names an older entry that loadResumePosition migrates. onPlaybackConfirmed
 * runs at most once, after 3 s of playback.
 */
internal class VodPlayerViewModel(
    context: Context,
    private val videoUrl: String,
    private val playbackKey: String,
    private val legacyPlaybackKey: String?,
    private val onPlaybackConfirmed: () -> Unit,
) {
    /**
     * Only the application context is kept; the Context passed in is not stored.
     */
    private val applicationContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val resumeStorage = applicationContext.getSharedPreferences(RESUME_STORAGE_NAME, Context.MODE_PRIVATE)
    private val playerSettingsStorage = applicationContext.getSharedPreferences(PLAYER_SETTINGS_STORAGE_NAME, Context.MODE_PRIVATE)
    /**
     * The stored speed is clamped into 0.5–2, so a stored 3.0 starts at 2.0.
     */
    private val initialPlaybackSpeed = playerSettingsStorage.getFloat(
        PLAYER_SETTING_PLAYBACK_SPEED,
        DEFAULT_PLAYBACK_SPEED,
    ).coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
    /**
     * A missing or unknown stored name makes valueOf throw, and runCatching falls back to FIT.
     */
    private val initialAspectRatioMode = runCatching {
        VodAspectRatioMode.valueOf(
            playerSettingsStorage.getString(PLAYER_SETTING_ASPECT_RATIO, VodAspectRatioMode.FIT.name)
                ?: VodAspectRatioMode.FIT.name,
        )
    }.getOrDefault(VodAspectRatioMode.FIT)

    /**
     * These mutable copies are what findPreferredTrack matches against and what the savePreferred
     * methods overwrite. Names default to empty, which turns off name matching, and languages fall
     * back to "fr" when missing or blank.
     */
    private var preferredAudioTrackName = playerSettingsStorage.getString(PLAYER_SETTING_AUDIO_TRACK_NAME, "").orEmpty()
    private var preferredAudioTrackLanguage = playerSettingsStorage
        .getString(PLAYER_SETTING_AUDIO_TRACK_LANGUAGE, DEFAULT_AUDIO_LANGUAGE)
        .orEmpty()
        .ifBlank { DEFAULT_AUDIO_LANGUAGE }
    private var preferredSubtitleTrackName = playerSettingsStorage.getString(PLAYER_SETTING_SUBTITLE_TRACK_NAME, "").orEmpty()
    private var preferredSubtitleTrackLanguage = playerSettingsStorage
        .getString(PLAYER_SETTING_SUBTITLE_TRACK_LANGUAGE, DEFAULT_SUBTITLE_LANGUAGE)
        .orEmpty()
        .ifBlank { DEFAULT_SUBTITLE_LANGUAGE }
    private var subtitlesDisabledPreference = playerSettingsStorage.getBoolean(
        PLAYER_SETTING_SUBTITLES_DISABLED,
        false,
    )
    /**
     * Guards applySavedTrackPreferencesIfNeeded so saved tracks are forced only once per load.
     * Every reload path sets it back to false, so the next track update after a reload applies
     * them again.
     */
    private var trackPreferencesAppliedForCurrentMedia = false
    private val initialSubtitleTextSize = playerSettingsStorage.readEnumPreference(
        PLAYER_SETTING_SUBTITLE_TEXT_SIZE,
        VodSubtitleTextSize.NORMAL,
    )
    private val initialSubtitleTextColor = playerSettingsStorage.readEnumPreference(
        PLAYER_SETTING_SUBTITLE_TEXT_COLOR,
        VodSubtitleTextColor.WHITE,
    )
    private val initialSubtitleBackground = playerSettingsStorage.readEnumPreference(
        PLAYER_SETTING_SUBTITLE_BACKGROUND,
        VodSubtitleBackground.BLACK,
    )
    private val initialSubtitleEdge = playerSettingsStorage.readEnumPreference(
        PLAYER_SETTING_SUBTITLE_EDGE,
        VodSubtitleEdge.SHADOW,
    )
    private val initialSubtitlePosition = playerSettingsStorage.readEnumPreference(
        PLAYER_SETTING_SUBTITLE_POSITION,
        VodSubtitlePosition.LOW,
    )
    private val initialSubtitleOffset = playerSettingsStorage.readEnumPreference(
        PLAYER_SETTING_SUBTITLE_OFFSET,
        VodSubtitleOffset.SYNCHRONIZED,
    )
    private val initialPlaybackOptimizationEnabled = playerSettingsStorage.getBoolean(
        PLAYER_SETTING_PLAYBACK_OPTIMIZATION,
        true,
    )
    /**
     * Stored in microseconds because the parser works in µs: −500 ms becomes −500_000. The atomic
     * lets the parser factory read the current value at parse time while setSubtitleOffset writes
     * it.
     */
    private val subtitleOffsetUs = AtomicLong(initialSubtitleOffset.offsetMs * 1_000L)

    /**
     * Language preferences only steer automatic selection; exact per-track overrides come later
     * from applySavedTrackPreferencesIfNeeded once the real tracks are known. Text is disabled up
     * front when the user turned subtitles off.
     */
    private val trackSelector = DefaultTrackSelector(applicationContext).apply {
        setParameters(
            buildUponParameters()
                .setPreferredAudioLanguage(preferredAudioTrackLanguage)
                .setPreferredTextLanguage(preferredSubtitleTrackLanguage)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesDisabledPreference),
        )
    }

    /**
     * Shared by the main and preview players. Cross-protocol redirects let a request follow an
     * http to https hop or the reverse; connection and read give up after 15 s and 30 s.
     */
    private val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(MOVIE_USER_AGENT)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(NETWORK_CONNECT_TIMEOUT_MS)
        .setReadTimeoutMs(NETWORK_READ_TIMEOUT_MS)

    /**
     * Keeps between 30 s and 2 min of media buffered, starts playback once 3 s is buffered and
     * needs 10 s after a rebuffer; time thresholds take priority over byte limits.
     */
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            VOD_MIN_BUFFER_MS,
            VOD_MAX_BUFFER_MS,
            VOD_BUFFER_FOR_PLAYBACK_MS,
            VOD_BUFFER_AFTER_REBUFFER_MS,
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    /**
     * Decoder fallback lets a renderer try another decoder when the first one fails to initialise.
     */
    private val renderersFactory = DefaultRenderersFactory(applicationContext)
        .setEnableDecoderFallback(true)

    /**
     * The parser factory gets a lambda rather than a value, so each parse reads the offset current
     * at that moment.
     */
    val player: ExoPlayer = ExoPlayer.Builder(applicationContext, renderersFactory)
        .setTrackSelector(trackSelector)
        .setLoadControl(loadControl)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(applicationContext)
                .setDataSourceFactory(dataSourceFactory)
                .setSubtitleParserFactory(
                    OffsetSubtitleParserFactory { subtitleOffsetUs.get() },
                ),
        )
        .build()

    /**
     * Non-null only between beginScrubPreview and endScrubPreview.
     */
    private var previewPlayer: ExoPlayer? = null
    private var previewSeekJob: Job? = null

    val scrubPreviewPlayer: ExoPlayer?
        get() = previewPlayer

    /**
     * Secondary muted ExoPlayer capped at 240p video, with audio and text
     * disabled, used to show preview frames while scrubbing. The main
     * playback player is not seeked by the preview.
     */
    fun beginScrubPreview(startPositionMs: Long) {
        // Only one preview player exists at a time, and only once the main player has a media
        // item; reusing that MediaItem makes both players read the same stream.
        if (released || previewPlayer != null) return
        val sourceItem = player.currentMediaItem ?: return
        // Audio and text are disabled and video is capped at 426×240, so the preview decodes only
        // small frames.
        val previewTrackSelector = DefaultTrackSelector(applicationContext).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(426, 240)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build(),
            )
        }
        val createdPreviewPlayer = ExoPlayer.Builder(applicationContext)
            .setTrackSelector(previewTrackSelector)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(applicationContext)
                    .setDataSourceFactory(dataSourceFactory),
            )
            .build().apply {
                // CLOSEST_SYNC seeks land on the nearest keyframe, so each preview seek decodes
                // fewer frames but may show a frame slightly off the requested position.
                setSeekParameters(SeekParameters.CLOSEST_SYNC)
                volume = 0f
                playWhenReady = false
                setMediaItem(sourceItem)
                prepare()
                seekTo(startPositionMs.coerceAtLeast(0L))
            }
        // Assigned only after setup, so scrubPreviewPlayer never exposes a half-configured player.
        previewPlayer = createdPreviewPlayer
    }

    fun updateScrubPreview(positionMs: Long) {
        if (previewPlayer == null) return
        // Each call cancels the pending seek, so during a fast drag only a position held for 220
        // ms reaches the preview player. The player is read again inside the job because it may be
        // null by then.
        previewSeekJob?.cancel()
        previewSeekJob = scope.launch {
            delay(SCRUB_PREVIEW_DEBOUNCE_MS)
            previewPlayer?.seekTo(positionMs.coerceAtLeast(0L))
        }
    }

    /**
     * Does nothing when no preview is active; release also calls it.
     */
    fun endScrubPreview() {
        previewSeekJob?.cancel()
        previewSeekJob = null
        previewPlayer?.release()
        previewPlayer = null
    }

    private var progressJob: Job? = null
    private var autoHideJob: Job? = null
    private var seekFeedbackJob: Job? = null
    private var resumeBannerJob: Job? = null
    private var recoveryJob: Job? = null
    private var playbackConfirmationJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var subtitleOffsetRefreshJob: Job? = null
    private var released = false
    /**
     * Wall-clock time of the last automatic save, used to throttle saves to one per 10 s.
     */
    private var lastSavedAtMs = 0L
    /**
     * TIME_UNSET means nothing observed yet, so the next sample always counts as progress.
     */
    private var lastObservedPlaybackPositionMs = C.TIME_UNSET
    /**
     * Realtime of the last observed advance; stall time is measured from here.
     */
    private var lastPlaybackProgressAtRealtimeMs = SystemClock.elapsedRealtime()
    /**
     * Zero means no stall reload yet, in which case the cooldown is measured from boot and is
     * always long enough.
     */
    private var lastStallRecoveryAtRealtimeMs = 0L
    /**
     * Counts stall reloads in a row; it is reset after 30 s of progress since the last reload, or
     * by a manual retry, a restart or a toggle of the optimization.
     */
    private var consecutiveStallRecoveryAttempts = 0
    private var playbackConfirmed = false

    /**
     * Seeded from stored preferences so the first state the screen sees already carries them.
     */
    private val _uiState = MutableStateFlow(
        VodPlayerState(
            playbackSpeed = initialPlaybackSpeed,
            aspectRatioMode = initialAspectRatioMode,
            subtitlesDisabled = subtitlesDisabledPreference,
            subtitleOffset = initialSubtitleOffset,
            playbackOptimizationEnabled = initialPlaybackOptimizationEnabled,
        ),
    )
    val uiState: StateFlow<VodPlayerState> = _uiState.asStateFlow()

    private val _subtitleStyleSettings = MutableStateFlow(
        VodSubtitleStyleSettings(
            textSize = initialSubtitleTextSize,
            textColor = initialSubtitleTextColor,
            background = initialSubtitleBackground,
            edge = initialSubtitleEdge,
            position = initialSubtitlePosition,
        ),
    )
    val subtitleStyleSettings: StateFlow<VodSubtitleStyleSettings> = _subtitleStyleSettings.asStateFlow()

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // player.duration is negative (TIME_UNSET) until known, so the last known duration is
            // kept instead.
            val duration = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs
            // Reaching READY clears the error and recovery flags and zeroes the attempt counter,
            // so the backoff in handlePlaybackError starts again from the first attempt after any
            // successful load.
            _uiState.update { state ->
                state.copy(
                    isReady = playbackState == Player.STATE_READY,
                    isBuffering = playbackState == Player.STATE_BUFFERING,
                    durationMs = duration,
                    errorMessage = if (playbackState == Player.STATE_READY) null else state.errorMessage,
                    recoveryAttempt = if (playbackState == Player.STATE_READY) 0 else state.recoveryAttempt,
                    isRecovering = if (playbackState == Player.STATE_READY) false else state.isRecovering,
                )
            }
            when (playbackState) {
                Player.STATE_READY -> {
                    // The stall clock restarts at READY without clearing the stall attempt
                    // counter, which only clears after sustained progress.
                    resetStallObservation(resetRecoveryAttempts = false)
                    updateTracks()
                    updateTechnicalInfo()
                    startProgressTracking()
                }

                Player.STATE_ENDED -> {
                    // At the end the resume entry is deleted so the film opens from zero next
                    // time, and the sleep timer is cancelled and reset to OFF. With END_OF_MOVIE
                    // chosen, controls stay hidden and sleepTimerFinished is raised; otherwise
                    // controls are shown.
                    recoveryJob?.cancel()
                    sleepTimerJob?.cancel()
                    clearResumePosition()
                    _uiState.update { state ->
                        val stopAtEndOfMovie = state.sleepTimerOption.stopAtEndOfMovie
                        state.copy(
                            isPlaying = false,
                            isBuffering = false,
                            controlsVisible = !stopAtEndOfMovie,
                            currentPositionMs = state.durationMs,
                            bufferedPercentage = 100,
                            errorMessage = null,
                            recoveryAttempt = 0,
                            isRecovering = false,
                            resumePositionMs = 0L,
                            showResumeBanner = false,
                            showResumeChoice = false,
                            sleepTimerOption = VodSleepTimerOption.OFF,
                            sleepTimerRemainingMs = 0L,
                            sleepTimerFinished = state.sleepTimerFinished || stopAtEndOfMovie,
                        )
                    }
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
            // Starting playback ensures the progress loop, arms auto-hide and may confirm
            // playback; stopping cancels auto-hide so controls stay up while paused.
            if (isPlaying) {
                startProgressTracking()
                scheduleAutoHide()
                schedulePlaybackConfirmation()
            } else {
                autoHideJob?.cancel()
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            // Track lists are rebuilt on every change, which also lets the one-time saved
            // preference pass run after a reload.
            updateTracks()
            updateTechnicalInfo()
        }

        override fun onPlayerError(error: PlaybackException) {
            handlePlaybackError(error)
        }
    }

    init {
        // The listener is attached before any media is set, so the first state change is not
        // missed.
        player.addListener(playerListener)
        player.setPlaybackSpeed(initialPlaybackSpeed)
    }

    /**
     * Entry point for the screen; a blank URL or a released instance makes it a no-op. A saved
     * position of at least 30 s turns on the resume prompt: the player is prepared at that
     * position but left paused with controls hidden, waiting for resumeSavedPlayback or
     * restartFromBeginning. Below 30 s playback starts from zero and isPlaying is set before the
     * player reports it.
     */
    fun prepare(title: String) {
        if (released || videoUrl.isBlank()) return
        resetStallObservation(resetRecoveryAttempts = true, positionMs = 0L)
        val savedPosition = loadResumePosition()
        val shouldAskResume = savedPosition >= MIN_RESUME_POSITION_MS
        _uiState.update {
            it.copy(
                title = title,
                isBuffering = true,
                isPlaying = !shouldAskResume,
                controlsVisible = !shouldAskResume,
                errorMessage = null,
                resumePositionMs = savedPosition,
                showResumeChoice = shouldAskResume,
                showResumeBanner = false,
            )
        }

        trackPreferencesAppliedForCurrentMedia = false
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        if (shouldAskResume) {
            player.seekTo(savedPosition)
        }
        player.prepare()
        player.playWhenReady = !shouldAskResume
        startProgressTracking()
        if (!shouldAskResume) scheduleAutoHide()
    }

    /**
     * Acts only while the resume prompt is showing; it seeks to the saved position, starts
     * playback and shows the resume banner for 5 s.
     */
    fun resumeSavedPlayback() {
        val state = _uiState.value
        if (!state.showResumeChoice) return
        val position = state.resumePositionMs.coerceAtLeast(0L)
        if (position > 0L) {
            player.seekTo(position)
            resetStallObservation(resetRecoveryAttempts = false, positionMs = position)
        }
        _uiState.update {
            it.copy(
                isPlaying = true,
                showResumeChoice = false,
                showResumeBanner = true,
                controlsVisible = true,
            )
        }
        player.play()
        scheduleResumeBannerHide()
        scheduleAutoHide()
    }

    /**
     * The saved entry is deleted first: saveResumePosition never writes below 30 s, so leaving
     * soon after restarting does not bring the old position back.
     */
    fun restartFromBeginning() {
        if (!_uiState.value.showResumeChoice) return
        clearResumePosition()
        player.seekTo(0L)
        resetStallObservation(resetRecoveryAttempts = true, positionMs = 0L)
        _uiState.update {
            it.copy(
                isPlaying = true,
                currentPositionMs = 0L,
                showResumeChoice = false,
                showResumeBanner = false,
                controlsVisible = true,
                resumePositionMs = 0L,
            )
        }
        player.play()
        scheduleAutoHide()
    }

    /**
     * At ENDED, playback restarts from zero through restartPlaybackFromBeginning instead of
     * play(). Every branch then counts as an interaction and shows the controls.
     */
    fun togglePlayPause() {
        if (player.isPlaying) {
            player.pause()
        } else if (player.playbackState == Player.STATE_ENDED) {
            restartPlaybackFromBeginning()
        } else {
            player.play()
        }
        registerInteraction()
    }

    fun seekRelative(deltaMs: Long) {
        seekRelativeInternal(deltaMs, showControls = true)
    }

    /**
     * Seeks without revealing the controls or resetting their auto-hide timer.
     */
    fun seekRelativeWithoutShowingControls(deltaMs: Long) {
        seekRelativeInternal(deltaMs, showControls = false)
    }

    /**
     * Clamps to [0, duration] when the duration is known and only to 0 otherwise. Example: at 5 s,
     * −10 s gives 0; at 1:58 of a 2:00 film, +10 s gives 2:00.
     */
    private fun seekRelativeInternal(deltaMs: Long, showControls: Boolean) {
        val duration = effectiveDuration()
        val position = if (duration > 0L) {
            (player.currentPosition + deltaMs).coerceIn(0L, duration)
        } else {
            (player.currentPosition + deltaMs).coerceAtLeast(0L)
        }
        seekToInternal(position, showControls)
    }

    fun seekTo(positionMs: Long) {
        seekToInternal(positionMs, showControls = true)
    }

    /**
     * Same clamping as seekRelativeInternal. seekFeedbackMs shows the target for 1.2 s, and each
     * new seek restarts that timer.
     */
    private fun seekToInternal(positionMs: Long, showControls: Boolean) {
        val duration = effectiveDuration()
        val position = if (duration > 0L) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        player.seekTo(position)
        // Restart stall detection from the new position.
        resetStallObservation(resetRecoveryAttempts = false, positionMs = position)
        _uiState.update {
            it.copy(
                currentPositionMs = position,
                controlsVisible = if (showControls) true else it.controlsVisible,
                seekFeedbackMs = position,
            )
        }
        seekFeedbackJob?.cancel()
        seekFeedbackJob = scope.launch {
            delay(1_200L)
            _uiState.update { it.copy(seekFeedbackMs = null) }
        }
        if (showControls) registerInteraction()
    }

    /**
     * While locked, a tap only reveals the controls and never hides them; no auto-hide starts,
     * because scheduleAutoHide refuses while locked.
     */
    fun toggleControls() {
        if (_uiState.value.isLocked) {
            _uiState.update { it.copy(controlsVisible = true) }
            return
        }
        val nextVisible = !_uiState.value.controlsVisible
        _uiState.update { it.copy(controlsVisible = nextVisible) }
        if (nextVisible) scheduleAutoHide() else autoHideJob?.cancel()
    }

    /**
     * The flag gates stall recovery in shouldRecoverVodPlaybackStall; toggling it clears the stall
     * counters so a re-enabled monitor starts fresh.
     */
    fun togglePlaybackOptimization() {
        val enabled = !_uiState.value.playbackOptimizationEnabled
        playerSettingsStorage.edit().putBoolean(PLAYER_SETTING_PLAYBACK_OPTIMIZATION, enabled).apply()
        _uiState.update {
            it.copy(
                playbackOptimizationEnabled = enabled,
            )
        }
        resetStallObservation(resetRecoveryAttempts = true)
        scheduleAutoHide()
    }

    fun showControls() {
        _uiState.update { it.copy(controlsVisible = true) }
        scheduleAutoHide()
    }

    fun hideControls() {
        autoHideJob?.cancel()
        _uiState.update { it.copy(controlsVisible = false) }
    }

    /**
     * Ignored while the resume prompt is up, so input there never reveals the controls behind it.
     */
    fun registerInteraction() {
        if (_uiState.value.showResumeChoice) return
        if (!_uiState.value.controlsVisible) _uiState.update { it.copy(controlsVisible = true) }
        scheduleAutoHide()
    }

    /**
     * Locking closes any panel and cancels auto-hide so the controls stay visible with the lock
     * shown; unlocking rearms the timer.
     */
    fun toggleLock() {
        val nextLocked = !_uiState.value.isLocked
        _uiState.update {
            it.copy(
                isLocked = nextLocked,
                controlsVisible = true,
                activePanel = VodPlayerPanel.NONE,
            )
        }
        if (nextLocked) autoHideJob?.cancel() else scheduleAutoHide()
    }

    /**
     * Auto-hide is cancelled because scheduleAutoHide would refuse anyway while a panel is open;
     * closePanel reschedules it.
     */
    fun openPanel(panel: VodPlayerPanel) {
        if (_uiState.value.showResumeChoice) return
        autoHideJob?.cancel()
        _uiState.update { it.copy(activePanel = panel, controlsVisible = true) }
    }

    fun closePanel() {
        _uiState.update { it.copy(activePanel = VodPlayerPanel.NONE) }
        scheduleAutoHide()
    }

    /**
     * The clamped value is what the player, the stored preference and the state receive, so all
     * three agree.
     */
    fun setPlaybackSpeed(speed: Float) {
        val safeSpeed = speed.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
        player.setPlaybackSpeed(safeSpeed)
        playerSettingsStorage.edit().putFloat(PLAYER_SETTING_PLAYBACK_SPEED, safeSpeed).apply()
        _uiState.update { it.copy(playbackSpeed = safeSpeed, activePanel = VodPlayerPanel.NONE) }
        scheduleAutoHide()
    }

    /**
     * Only stored and published; the player itself is not touched here.
     */
    fun setAspectRatio(mode: VodAspectRatioMode) {
        playerSettingsStorage.edit().putString(PLAYER_SETTING_ASPECT_RATIO, mode.name).apply()
        _uiState.update { it.copy(aspectRatioMode = mode, activePanel = VodPlayerPanel.NONE) }
        scheduleAutoHide()
    }

    /**
     * setOverrideForType replaces any earlier audio override. The choice is saved by name and
     * language, so findPreferredTrack can match it on later loads where indexes may differ.
     */
    fun selectAudioTrack(track: VodTrackInfo) {
        val parameters = trackSelector.buildUponParameters()
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setOverrideForType(
                TrackSelectionOverride(track.trackGroup, track.trackIndex)
            )
        trackSelector.setParameters(parameters)
        savePreferredAudioTrack(track)
        closePanel()
    }

    /**
     * Also re-enables the text type in case subtitles were turned off before.
     */
    fun selectSubtitleTrack(track: VodTrackInfo) {
        val parameters = trackSelector.buildUponParameters()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(
                TrackSelectionOverride(track.trackGroup, track.trackIndex)
            )
        trackSelector.setParameters(parameters)
        savePreferredSubtitleTrack(track)
        _uiState.update { it.copy(subtitlesDisabled = false) }
        closePanel()
    }

    /**
     * Persisted, so the next load starts with text disabled in the selector and
     * applySavedTrackPreferencesIfNeeded keeps it disabled.
     */
    fun disableSubtitles() {
        val parameters = trackSelector.buildUponParameters()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        trackSelector.setParameters(parameters)
        subtitlesDisabledPreference = true
        playerSettingsStorage.edit().putBoolean(PLAYER_SETTING_SUBTITLES_DISABLED, true).apply()
        _uiState.update {
            it.copy(
                selectedSubtitleTrackId = null,
                subtitlesDisabled = true,
                activePanel = VodPlayerPanel.NONE,
            )
        }
        scheduleAutoHide()
    }

    /**
     * Style setters only update the flow read by the subtitle view and the stored setting; no
     * reload is needed.
     */
    fun setSubtitleTextSize(textSize: VodSubtitleTextSize) {
        savePlayerSetting(PLAYER_SETTING_SUBTITLE_TEXT_SIZE, textSize)
        _subtitleStyleSettings.update { it.copy(textSize = textSize) }
        registerInteraction()
    }

    fun setSubtitleTextColor(textColor: VodSubtitleTextColor) {
        savePlayerSetting(PLAYER_SETTING_SUBTITLE_TEXT_COLOR, textColor)
        _subtitleStyleSettings.update { it.copy(textColor = textColor) }
        registerInteraction()
    }

    fun setSubtitleBackground(background: VodSubtitleBackground) {
        savePlayerSetting(PLAYER_SETTING_SUBTITLE_BACKGROUND, background)
        _subtitleStyleSettings.update { it.copy(background = background) }
        registerInteraction()
    }

    fun setSubtitleEdge(edge: VodSubtitleEdge) {
        savePlayerSetting(PLAYER_SETTING_SUBTITLE_EDGE, edge)
        _subtitleStyleSettings.update { it.copy(edge = edge) }
        registerInteraction()
    }

    fun setSubtitlePosition(position: VodSubtitlePosition) {
        savePlayerSetting(PLAYER_SETTING_SUBTITLE_POSITION, position)
        _subtitleStyleSettings.update { it.copy(position = position) }
        registerInteraction()
    }

    /**
     * Picking the current offset again returns early and avoids a reload. Cues already parsed keep
     * their old timing until the reload runs; stepping +0.5 s three times within 250 ms triggers a
     * single reload.
     */
    fun setSubtitleOffset(offset: VodSubtitleOffset) {
        if (_uiState.value.subtitleOffset == offset) return
        playerSettingsStorage.edit().putString(PLAYER_SETTING_SUBTITLE_OFFSET, offset.name).apply()
        subtitleOffsetUs.set(offset.offsetMs * 1_000L)
        _uiState.update { it.copy(subtitleOffset = offset) }
        subtitleOffsetRefreshJob?.cancel()
        // Debounced reload so the subtitle parser picks up the new offset.
        subtitleOffsetRefreshJob = scope.launch {
            delay(SUBTITLE_OFFSET_REFRESH_DELAY_MS)
            refreshSubtitleTiming()
        }
    }

    /**
     * Any running countdown is cancelled first, so only one timer exists. OFF clears everything;
     * END_OF_MOVIE only records the option and is acted on in the ENDED branch of the listener;
     * timed options start a countdown.
     */
    fun setSleepTimer(option: VodSleepTimerOption) {
        sleepTimerJob?.cancel()
        when {
            option == VodSleepTimerOption.OFF -> _uiState.update {
                it.copy(
                    sleepTimerOption = VodSleepTimerOption.OFF,
                    sleepTimerRemainingMs = 0L,
                    sleepTimerFinished = false,
                    activePanel = VodPlayerPanel.NONE,
                )
            }
            option.stopAtEndOfMovie -> _uiState.update {
                it.copy(
                    sleepTimerOption = option,
                    sleepTimerRemainingMs = 0L,
                    sleepTimerFinished = false,
                    activePanel = VodPlayerPanel.NONE,
                )
            }
            option.durationMs != null -> {
                // Durations are floored at 1 s and the end time is fixed on the realtime clock, so
                // coroutine delays do not drift the countdown.
                val durationMs = option.durationMs.coerceAtLeast(1_000L)
                val endAtRealtimeMs = SystemClock.elapsedRealtime() + durationMs
                _uiState.update {
                    it.copy(
                        sleepTimerOption = option,
                        sleepTimerRemainingMs = durationMs,
                        sleepTimerFinished = false,
                        activePanel = VodPlayerPanel.NONE,
                    )
                }
                // Ticks once per second with a shorter last wait: 2.5 s remaining waits 1 s, 1 s,
                // then 0.5 s. On expiry it saves the position, pauses, hides the controls and
                // raises sleepTimerFinished until consumeSleepTimerFinished clears it.
                sleepTimerJob = scope.launch {
                    while (!released) {
                        val remaining = (endAtRealtimeMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                        _uiState.update { it.copy(sleepTimerRemainingMs = remaining) }
                        if (remaining <= 0L) break
                        delay(minOf(1_000L, remaining))
                    }
                    if (!released) {
                        saveResumePosition(player.currentPosition, effectiveDuration())
                        player.pause()
                        _uiState.update {
                            it.copy(
                                controlsVisible = false,
                                activePanel = VodPlayerPanel.NONE,
                                sleepTimerOption = VodSleepTimerOption.OFF,
                                sleepTimerRemainingMs = 0L,
                                sleepTimerFinished = true,
                            )
                        }
                    }
                }
            }
        }
        scheduleAutoHide()
    }

    fun consumeSleepTimerFinished() {
        _uiState.update { it.copy(sleepTimerFinished = false) }
    }

    /**
     * performRetry with manual set shows attempt 1 and resets the stall counters, whatever number
     * is passed.
     */
    fun retryNow() {
        recoveryJob?.cancel()
        performRetry(attempt = (_uiState.value.recoveryAttempt + 1).coerceAtLeast(1), manual = true)
    }

    /**
     * Follows the same thresholds as the automatic save.
     */
    fun saveProgressNow() {
        saveResumePosition(player.currentPosition, effectiveDuration())
    }

    /**
     * The flag goes first so running loops stop, progress is saved while the player still reports
     * its position, then jobs, the preview player, the listener and the player are released and
     * the scope is cancelled last. A second call returns at once.
     */
    fun release() {
        if (released) return
        released = true
        saveProgressNow()
        progressJob?.cancel()
        autoHideJob?.cancel()
        seekFeedbackJob?.cancel()
        resumeBannerJob?.cancel()
        playbackConfirmationJob?.cancel()
        recoveryJob?.cancel()
        sleepTimerJob?.cancel()
        subtitleOffsetRefreshJob?.cancel()
        endScrubPreview()
        player.removeListener(playerListener)
        player.stop()
        player.release()
        scope.cancel()
    }

    /**
     * Used when playback has ended. If the player holds no item the URL is set again; otherwise
     * seeking to 0 and preparing restarts the ended item, with speed restored and playback
     * started.
     */
    private fun restartPlaybackFromBeginning() {
        if (released || videoUrl.isBlank()) return
        recoveryJob?.cancel()
        clearResumePosition()
        _uiState.update {
            it.copy(
                isReady = false,
                isBuffering = true,
                isPlaying = false,
                controlsVisible = true,
                currentPositionMs = 0L,
                bufferedPercentage = 0,
                errorMessage = null,
                recoveryAttempt = 0,
                isRecovering = false,
                seekFeedbackMs = null,
                resumePositionMs = 0L,
                showResumeChoice = false,
                showResumeBanner = false,
            )
        }
        trackPreferencesAppliedForCurrentMedia = false
        resetStallObservation(resetRecoveryAttempts = true, positionMs = 0L)
        if (player.mediaItemCount <= 0) {
            player.setMediaItem(MediaItem.fromUri(videoUrl))
        } else {
            player.seekTo(0L)
        }
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        player.prepare()
        player.playWhenReady = true
        startProgressTracking()
    }

    /**
     * Only one loop runs at a time. Every 500 ms it publishes position, duration and buffered
     * percentage, feeds the stall monitor, and saves the resume position at most every 10 s while
     * playing.
     */
    private fun startProgressTracking() {
        if (progressJob?.isActive == true) return
        progressJob = scope.launch {
            while (!released) {
                val duration = effectiveDuration()
                val position = player.currentPosition.coerceAtLeast(0L)
                val observedAtRealtimeMs = SystemClock.elapsedRealtime()
                _uiState.update { state ->
                    val safeDuration = duration.takeIf { it > 0L } ?: state.durationMs
                    // Computed from bufferedPosition when the duration is known: a 90 min film
                    // buffered to 27 min gives 1_620_000 × 100 / 5_400_000 = 30.
                    val buffered = if (safeDuration > 0L) {
                        ((player.bufferedPosition * 100L) / safeDuration).toInt().coerceIn(0, 100)
                    } else {
                        player.bufferedPercentage.coerceIn(0, 100)
                    }
                    state.copy(
                        currentPositionMs = position,
                        durationMs = safeDuration,
                        bufferedPercentage = buffered,
                    )
                }
                monitorPlaybackStall(positionMs = position, nowRealtimeMs = observedAtRealtimeMs)
                val now = System.currentTimeMillis()
                if (player.isPlaying && now - lastSavedAtMs >= AUTO_SAVE_INTERVAL_MS) {
                    saveResumePosition(position, duration)
                    lastSavedAtMs = now
                }
                delay(500L)
            }
        }
    }

    /**
     * Conditions are checked when scheduling and again after the 5 s wait, because a prompt, lock,
     * panel or pause may appear in between.
     */
    private fun scheduleAutoHide() {
        autoHideJob?.cancel()
        if (
            _uiState.value.showResumeChoice ||
            _uiState.value.isLocked ||
            _uiState.value.activePanel != VodPlayerPanel.NONE ||
            !player.isPlaying
        ) return
        autoHideJob = scope.launch {
            delay(CONTROLS_AUTO_HIDE_MS)
            _uiState.update {
                if (
                    !it.showResumeChoice &&
                    !it.isLocked &&
                    it.activePanel == VodPlayerPanel.NONE &&
                    it.isPlaying
                ) {
                    it.copy(controlsVisible = false)
                } else {
                    it
                }
            }
        }
    }

    /**
     * The job is not cancelled on pause; only the check after 3 s matters. If playback has stopped
     * by then, the next onIsPlayingChanged(true) schedules a new check.
     */
    private fun schedulePlaybackConfirmation() {
        if (playbackConfirmed || playbackConfirmationJob?.isActive == true) return
        playbackConfirmationJob = scope.launch {
            delay(3_000L)
            if (!released && player.isPlaying && !playbackConfirmed) {
                playbackConfirmed = true
                onPlaybackConfirmed()
            }
        }
    }

    /**
     * Detects playback whose position stops advancing while playWhenReady
     * stays true, and reloads the media up to MAX_AUTOMATIC_RECOVERY_ATTEMPTS
     * times before pausing with an error message.
     */
    private fun monitorPlaybackStall(positionMs: Long, nowRealtimeMs: Long) {
        // Progress means moving more than 250 ms past the last observed position: from 60_000, a
        // sample at 60_200 is not progress but 60_300 is. The attempt counter clears only when
        // progress resumes at least 30 s after the last stall reload.
        val state = _uiState.value
        val positionAdvanced = lastObservedPlaybackPositionMs == C.TIME_UNSET ||
            positionMs > lastObservedPlaybackPositionMs + STALL_MIN_PROGRESS_MS
        if (positionAdvanced) {
            lastObservedPlaybackPositionMs = positionMs
            lastPlaybackProgressAtRealtimeMs = nowRealtimeMs
            if (
                lastStallRecoveryAtRealtimeMs > 0L &&
                nowRealtimeMs - lastStallRecoveryAtRealtimeMs >= STALL_RECOVERY_RESET_AFTER_PROGRESS_MS
            ) {
                consecutiveStallRecoveryAttempts = 0
            }
            return
        }

        // With no reload yet, lastStallRecoveryAtRealtimeMs is 0 and the cooldown equals the time
        // since boot.
        val stalledDurationMs = nowRealtimeMs - lastPlaybackProgressAtRealtimeMs
        val recoveryCooldownMs = nowRealtimeMs - lastStallRecoveryAtRealtimeMs
        val shouldRecover = shouldRecoverVodPlaybackStall(
            optimizationEnabled = state.playbackOptimizationEnabled,
            playWhenReady = player.playWhenReady,
            playbackState = player.playbackState,
            isRecovering = state.isRecovering,
            showResumeChoice = state.showResumeChoice,
            hasError = state.errorMessage != null,
            stagnantForMs = stalledDurationMs,
            cooldownElapsedMs = recoveryCooldownMs,
        )

        if (shouldRecover) {
            val attempt = consecutiveStallRecoveryAttempts + 1
            // A fourth consecutive stall gives up: the player is paused and an error message with
            // the controls is shown instead of reloading again.
            if (attempt > MAX_AUTOMATIC_RECOVERY_ATTEMPTS) {
                _uiState.update {
                    it.copy(
                        isBuffering = false,
                        errorMessage = "La vidéo reste bloquée. Réessayez la lecture.",
                        isRecovering = false,
                        controlsVisible = true,
                    )
                }
                player.pause()
            } else {
                // The reload time is recorded before performRetry so the next checks see the
                // cooldown, and observation restarts so stall time counts from the reload.
                consecutiveStallRecoveryAttempts = attempt
                lastStallRecoveryAtRealtimeMs = nowRealtimeMs
                resetStallObservation(resetRecoveryAttempts = false, positionMs = positionMs, nowRealtimeMs = nowRealtimeMs)
                performRetry(attempt = attempt, manual = false)
            }
            return
        }

        if (!player.playWhenReady || state.showResumeChoice || state.errorMessage != null) {
            // Do not accumulate stall time while paused, waiting for the resume choice or showing an error.
            resetStallObservation(resetRecoveryAttempts = false, positionMs = positionMs, nowRealtimeMs = nowRealtimeMs)
        }
    }

    /**
     * The defaults read the player position and the clock at call time; callers pass a position
     * when the player has not caught up with a seek yet.
     */
    private fun resetStallObservation(
        resetRecoveryAttempts: Boolean,
        positionMs: Long = player.currentPosition.coerceAtLeast(0L),
        nowRealtimeMs: Long = SystemClock.elapsedRealtime(),
    ) {
        lastObservedPlaybackPositionMs = positionMs
        lastPlaybackProgressAtRealtimeMs = nowRealtimeMs
        if (resetRecoveryAttempts) {
            consecutiveStallRecoveryAttempts = 0
            lastStallRecoveryAtRealtimeMs = 0L
        }
    }

    private fun scheduleResumeBannerHide() {
        resumeBannerJob?.cancel()
        resumeBannerJob = scope.launch {
            delay(5_000L)
            _uiState.update { it.copy(showResumeBanner = false) }
        }
    }

    /**
     * Errors 1 to 3 are retried after a backoff; the fourth shows a message built from the error
     * code. The counter lives in state.recoveryAttempt, which reaching READY resets to 0.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val nextAttempt = _uiState.value.recoveryAttempt + 1
        if (nextAttempt <= MAX_AUTOMATIC_RECOVERY_ATTEMPTS) {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    isRecovering = true,
                    recoveryAttempt = nextAttempt,
                    errorMessage = null,
                    controlsVisible = !it.showResumeChoice,
                )
            }
            recoveryJob?.cancel()
            recoveryJob = scope.launch {
                // The multiplier doubles and is capped at 4: attempt 1 waits 1_200 ms, attempt 2
                // waits 2_400 ms, attempt 3 waits 4_800 ms.
                val exponentialDelay = RECOVERY_BASE_DELAY_MS * (1L shl (nextAttempt - 1)).coerceAtMost(4L)
                delay(exponentialDelay)
                if (!released) performRetry(nextAttempt, manual = false)
            }
        } else {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    isRecovering = false,
                    errorMessage = error.buildErrorMessage(),
                    controlsVisible = !it.showResumeChoice,
                )
            }
        }
    }

    /**
     * Also called from retryAfterDelay. The position is captured before stop and setMediaItem,
     * which resets it to the start of the new item, and is sought again before prepare. Under the
     * resume prompt the player is prepared but not started.
     */
    internal fun performRetry(attempt: Int, manual: Boolean) {
        if (released) return
        if (manual) resetStallObservation(resetRecoveryAttempts = true)
        val positionToRestore = player.currentPosition.coerceAtLeast(0L)
        _uiState.update {
            it.copy(
                isBuffering = true,
                isRecovering = true,
                recoveryAttempt = if (manual) 1 else attempt,
                errorMessage = null,
                controlsVisible = !it.showResumeChoice,
            )
        }
        player.stop()
        trackPreferencesAppliedForCurrentMedia = false
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        if (positionToRestore > 0L) player.seekTo(positionToRestore)
        resetStallObservation(resetRecoveryAttempts = false, positionMs = positionToRestore)
        player.prepare()
        player.playWhenReady = !_uiState.value.showResumeChoice
    }

    /**
     * Reloads the current media, keeping position, speed and play state,
     * so the subtitle parser picks up the new timing offset.
     */
    private fun refreshSubtitleTiming() {
        // Returns early without a media item. The playWhenReady captured here keeps a paused
        // player paused after the reload.
        if (released || videoUrl.isBlank() || player.mediaItemCount <= 0) return
        val positionMs = player.currentPosition.coerceAtLeast(0L)
        val wasPlaying = player.playWhenReady
        trackPreferencesAppliedForCurrentMedia = false
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        if (positionMs > 0L) player.seekTo(positionMs)
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        player.prepare()
        player.playWhenReady = wasPlaying
    }

    /**
     * Rebuilds both lists from the current track groups. Ids combine group index, track index and
     * format id, for example "2:0:3". The display name is the label, else a known language code,
     * else "Piste n". The selected subtitle id stays null while subtitles are disabled, even if a
     * text track is reported selected.
     */
    private fun updateTracks() {
        val audio = mutableListOf<VodTrackInfo>()
        val subtitles = mutableListOf<VodTrackInfo>()
        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            val type = group.type
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) return@forEachIndexed
            val trackGroup = group.mediaTrackGroup
            for (trackIndex in 0 until trackGroup.length) {
                val format = trackGroup.getFormat(trackIndex)
                val rawLanguage = format.language.orEmpty().trim()
                val displayName = format.label?.trim()?.takeIf { it.isNotBlank() }
                    ?: rawLanguage.takeIf { it.isKnownTrackLanguage() }
                    ?: "Piste ${trackIndex + 1}"
                val isForced = format.selectionFlags and C.SELECTION_FLAG_FORCED != 0
                val isDefault = format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0
                val presentation = buildTrackPresentation(
                    trackType = type,
                    trackIndex = trackIndex,
                    rawName = displayName,
                    rawLanguage = rawLanguage,
                    sampleMimeType = format.sampleMimeType,
                    codec = format.codecs,
                    channelCount = format.channelCount,
                    isForced = isForced,
                    isDefault = isDefault,
                )
                val info = VodTrackInfo(
                    "$groupIndex:$trackIndex:${format.id.orEmpty()}",
                    displayName,
                    rawLanguage.ifBlank { "Inconnu" },
                    presentation.first,
                    presentation.second,
                    isForced,
                    isDefault,
                    trackGroup,
                    trackIndex,
                    group.isTrackSelected(trackIndex),
                )
                if (type == C.TRACK_TYPE_AUDIO) audio += info else subtitles += info
            }
        }
        _uiState.update { state ->
            state.copy(
                audioTracks = audio,
                subtitleTracks = subtitles,
                selectedAudioTrackId = audio.firstOrNull { it.isSelected }?.id,
                selectedSubtitleTrackId = if (state.subtitlesDisabled) null else subtitles.firstOrNull { it.isSelected }?.id,
            )
        }
        applySavedTrackPreferencesIfNeeded(audio, subtitles)
    }

    /**
     * Returns the title and a detail line joined with " • ". Example: audio labelled "VF" with
     * language "fr", 6 channels, an eac3 MIME type and the default flag gives "VF" and "Français •
     * 5.1 • Dolby Digital Plus • Par défaut". A text track with no useful label but language "fr"
     * becomes "Sous-titres français".
     */
    private fun buildTrackPresentation(
        trackType: Int,
        trackIndex: Int,
        rawName: String,
        rawLanguage: String,
        sampleMimeType: String?,
        codec: String?,
        channelCount: Int,
        isForced: Boolean,
        isDefault: Boolean,
    ): Pair<String, String> {
        val language = localizedTrackLanguage(rawLanguage)
        val meaningfulName = rawName.takeIf { isMeaningfulTrackLabel(it) && !it.equals(rawLanguage, ignoreCase = true) }
        val codecLabel = trackCodecLabel(sampleMimeType, codec)

        return when (trackType) {
            C.TRACK_TYPE_AUDIO -> {
                val mainLabel = meaningfulName ?: language ?: "Piste audio ${trackIndex + 1}"
                val infoParts = mutableListOf<String>()
                // The language is added only when the label does not already contain it, so
                // "Français" is not repeated under a label like "Français 5.1".
                if (meaningfulName != null && language != null && !meaningfulName.contains(language, ignoreCase = true)) {
                    infoParts += language
                }
                audioChannelLabel(channelCount)?.let { infoParts += it }
                codecLabel?.let { infoParts += it }
                if (isDefault) infoParts += "Par défaut"
                mainLabel to infoParts.distinct().joinToString(" • ")
            }
            C.TRACK_TYPE_TEXT -> {
                val mainLabel = meaningfulName ?: language?.let { "Sous-titres ${it.replaceFirstChar { char -> char.lowercase(Locale.FRENCH) }}" }
                    ?: "Sous-titres ${trackIndex + 1}"
                val infoParts = mutableListOf<String>()
                if (meaningfulName != null && language != null && !meaningfulName.contains(language, ignoreCase = true)) {
                    infoParts += language
                }
                if (isForced) infoParts += "Forcés"
                if (isDefault) infoParts += "Par défaut"
                codecLabel?.let { infoParts += it }
                mainLabel to infoParts.distinct().joinToString(" • ")
            }
            else -> rawName to ""
        }
    }

    /**
     * Converts a code to its French display name, with "en_US" normalised to "en-US" and becoming
     * "Anglais". For an unrecognised code the display name comes back equal to the code and is
     * rejected.
     */
    private fun localizedTrackLanguage(rawLanguage: String): String? {
        val normalized = rawLanguage.trim().replace('_', '-')
        if (!normalized.isKnownTrackLanguage()) return null

        val javaLocale = Locale.forLanguageTag(normalized)
        val localizedName = javaLocale.getDisplayLanguage(Locale.FRENCH)
            .trim()
            .takeIf { it.isNotBlank() && !it.equals(normalized, ignoreCase = true) }
            ?: return null

        return localizedName.replaceFirstChar { char -> char.titlecase(Locale.FRENCH) }
    }

    /**
     * Rejects blank values and common placeholders, compared case-insensitively.
     */
    private fun String.isKnownTrackLanguage(): Boolean {
        val normalized = trim()
        return normalized.isNotBlank() &&
            !normalized.equals("und", ignoreCase = true) &&
            !normalized.equals("unknown", ignoreCase = true) &&
            !normalized.equals("inconnu", ignoreCase = true) &&
            !normalized.equals("null", ignoreCase = true)
    }

    /**
     * Rejects generic labels such as "Piste 2", "audio" or "Sous-titre3"; any other text, such as
     * "Commentaire", counts as meaningful.
     */
    private fun isMeaningfulTrackLabel(value: String): Boolean {
        val label = value.trim()
        if (label.isBlank()) return false
        if (label.equals("inconnu", ignoreCase = true)) return false
        return !label.matches(
            Regex("""(?i)^(track|piste|audio|subtitle|subtitles|sous-titres?)\s*\d*$"""),
        )
    }

    /**
     * Maps 1, 2, 6 and 8 channels to familiar names, any other positive count to "n canaux", and
     * zero or unknown to no label.
     */
    private fun audioChannelLabel(channelCount: Int): String? = when {
        channelCount == 1 -> "Mono"
        channelCount == 2 -> "Stéréo"
        channelCount == 6 -> "5.1"
        channelCount == 8 -> "7.1"
        channelCount > 0 -> "$channelCount canaux"
        else -> null
    }

    /**
     * Order matters: "eac3" is tested before "ac3" because "audio/eac3" also contains "ac3".
     */
    private fun trackCodecLabel(sampleMimeType: String?, codec: String?): String? {
        val mime = sampleMimeType.orEmpty().trim().lowercase(Locale.ROOT)
        val rawCodec = codec.orEmpty().trim().lowercase(Locale.ROOT)
        return when {
            mime.contains("eac3") || rawCodec.contains("ec-3") -> "Dolby Digital Plus"
            mime.contains("ac3") || rawCodec.contains("ac-3") -> "Dolby Digital"
            mime.contains("truehd") -> "Dolby TrueHD"
            mime.contains("dts") || rawCodec.contains("dts") -> "DTS"
            mime.contains("aac") || rawCodec.contains("mp4a") -> "AAC"
            mime.contains("opus") || rawCodec.contains("opus") -> "Opus"
            mime.contains("vorbis") -> "Vorbis"
            mime.contains("subrip") || rawCodec.contains("subrip") -> "SRT"
            mime.contains("vtt") || rawCodec.contains("vtt") -> "WebVTT"
            mime.contains("ssa") || mime.contains("ass") || rawCodec.contains("ssa") || rawCodec.contains("ass") -> "ASS"
            mime.contains("ttml") || rawCodec.contains("ttml") -> "TTML"
            mime.contains("pgs") || rawCodec.contains("pgs") -> "PGS"
            else -> null
        }
    }

    /**
     * Runs once per load, on the first track update after a reload. An override is added only when
     * the preferred track is not already selected, so an unchanged selection leaves the selector
     * alone, while a disabled-subtitles preference is always applied again.
     */
    private fun applySavedTrackPreferencesIfNeeded(
        audioTracks: List<VodTrackInfo>,
        subtitleTracks: List<VodTrackInfo>,
    ) {
        if (trackPreferencesAppliedForCurrentMedia) return
        trackPreferencesAppliedForCurrentMedia = true

        val preferredAudio = findPreferredTrack(
            tracks = audioTracks,
            preferredName = preferredAudioTrackName,
            preferredLanguage = preferredAudioTrackLanguage,
        )
        val preferredSubtitle = if (subtitlesDisabledPreference) {
            null
        } else {
            findPreferredTrack(
                tracks = subtitleTracks,
                preferredName = preferredSubtitleTrackName,
                preferredLanguage = preferredSubtitleTrackLanguage,
            )
        }

        val parameters = trackSelector.buildUponParameters()
        var changed = false
        if (preferredAudio != null && !preferredAudio.isSelected) {
            parameters
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(preferredAudio.trackGroup, preferredAudio.trackIndex))
            changed = true
        }
        if (subtitlesDisabledPreference) {
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            changed = true
        } else if (preferredSubtitle != null && !preferredSubtitle.isSelected) {
            parameters
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(preferredSubtitle.trackGroup, preferredSubtitle.trackIndex))
            changed = true
        }
        if (changed) trackSelector.setParameters(parameters)
    }

    /**
     * Tries three tiers in order: name and language, then language alone, then name alone, each
     * compared trimmed and lower-cased. Example: saved "VO" with "en" against tracks VF/fr and
     * English/en fails the first tier and picks English/en in the second.
     */
    private fun findPreferredTrack(
        tracks: List<VodTrackInfo>,
        preferredName: String,
        preferredLanguage: String,
    ): VodTrackInfo? {
        if (tracks.isEmpty()) return null
        val normalizedName = preferredName.normalizeTrackPreference()
        val normalizedLanguage = preferredLanguage.normalizeTrackPreference()
        return tracks.firstOrNull {
            normalizedName.isNotBlank() &&
                normalizedLanguage.isNotBlank() &&
                it.name.normalizeTrackPreference() == normalizedName &&
                it.language.normalizeTrackPreference() == normalizedLanguage
        } ?: tracks.firstOrNull {
            normalizedLanguage.isNotBlank() && it.language.normalizeTrackPreference() == normalizedLanguage
        } ?: tracks.firstOrNull {
            normalizedName.isNotBlank() && it.name.normalizeTrackPreference() == normalizedName
        }
    }

    /**
     * Stored by name and language rather than index; a blank language falls back to "fr".
     */
    private fun savePreferredAudioTrack(track: VodTrackInfo) {
        preferredAudioTrackName = track.name.trim()
        preferredAudioTrackLanguage = track.language.trim().ifBlank { DEFAULT_AUDIO_LANGUAGE }
        playerSettingsStorage.edit()
            .putString(PLAYER_SETTING_AUDIO_TRACK_NAME, preferredAudioTrackName)
            .putString(PLAYER_SETTING_AUDIO_TRACK_LANGUAGE, preferredAudioTrackLanguage)
            .apply()
    }

    /**
     * Choosing a track also clears the disabled preference, in memory and in storage.
     */
    private fun savePreferredSubtitleTrack(track: VodTrackInfo) {
        preferredSubtitleTrackName = track.name.trim()
        preferredSubtitleTrackLanguage = track.language.trim().ifBlank { DEFAULT_SUBTITLE_LANGUAGE }
        subtitlesDisabledPreference = false
        playerSettingsStorage.edit()
            .putString(PLAYER_SETTING_SUBTITLE_TRACK_NAME, preferredSubtitleTrackName)
            .putString(PLAYER_SETTING_SUBTITLE_TRACK_LANGUAGE, preferredSubtitleTrackLanguage)
            .putBoolean(PLAYER_SETTING_SUBTITLES_DISABLED, false)
            .apply()
    }

    private fun String.normalizeTrackPreference(): String = trim().lowercase(Locale.ROOT)

    /**
     * Reified so enumValueOf resolves each enum type; an empty or unknown stored name throws and
     * yields the default.
     */
    private inline fun <reified T : Enum<T>> SharedPreferences.readEnumPreference(
        key: String,
        default: T,
    ): T = runCatching {
        enumValueOf<T>(getString(key, default.name).orEmpty())
    }.getOrDefault(default)

    private fun <T : Enum<T>> savePlayerSetting(key: String, value: T) {
        playerSettingsStorage.edit().putString(key, value.name).apply()
    }

    /**
     * Unknown values show "—". The bitrate uses Locale.US so 4_500_000 always prints "4.5 Mb/s"
     * with a dot.
     */
    private fun updateTechnicalInfo() {
        val video = player.videoFormat
        val audio = player.audioFormat
        _uiState.update { state ->
            state.copy(
                technicalInfo = VodTechnicalInfo(
                    resolution = if (video != null && video.width > 0 && video.height > 0) {
                        "${video.width} × ${video.height}"
                    } else "—",
                    videoCodec = codecLabel(video?.sampleMimeType),
                    audioCodec = codecLabel(audio?.sampleMimeType),
                    frameRate = if (video != null && video.frameRate > 0f) {
                        "${video.frameRate.roundToInt()} FPS"
                    } else "—",
                    bitrate = if (video != null && video.bitrate > 0) {
                        "%.1f Mb/s".format(Locale.US, video.bitrate / 1_000_000f)
                    } else "—",
                    audioChannels = if (audio != null && audio.channelCount > 0) {
                        "${audio.channelCount} canaux"
                    } else "—",
                ),
            )
        }
    }

    /**
     * Keeps the part after the slash: "video/avc" gives "AVC" and "audio/mp4a-latm" gives "MP4A
     * LATM"; null or blank gives "—".
     */
    private fun codecLabel(mimeType: String?): String = mimeType
        ?.substringAfter('/')
        ?.replace('-', ' ')
        ?.uppercase(Locale.ROOT)
        ?.takeIf { it.isNotBlank() }
        ?: "—"

    /**
     * The current key wins, and the legacy entry is removed once the current key holds a positive
     * value. Otherwise a positive legacy value is copied with a synchronous commit, read back, and
     * only then is the legacy key removed. The legacy position is returned even if that copy did
     * not commit.
     */
    private fun loadResumePosition(): Long {
        if (playbackKey.isBlank()) return 0L

        if (resumeStorage.contains(playbackKey)) {
            val position = resumeStorage.getLong(playbackKey, 0L).coerceAtLeast(0L)
            if (position > 0L) {
                normalizedLegacyPlaybackKey()?.let { legacyKey ->
                    resumeStorage.edit().remove(legacyKey).apply()
                }
            }
            return position
        }

        val legacyKey = normalizedLegacyPlaybackKey() ?: return 0L
        if (!resumeStorage.contains(legacyKey)) return 0L

        val legacyPosition = resumeStorage.getLong(legacyKey, 0L).coerceAtLeast(0L)
        if (legacyPosition <= 0L) return 0L

        val migrationCommitted = resumeStorage.edit()
            .putLong(playbackKey, legacyPosition)
            .commit()
        if (migrationCommitted && resumeStorage.getLong(playbackKey, -1L) == legacyPosition) {
            resumeStorage.edit().remove(legacyKey).commit()
        }
        return legacyPosition
    }

    /**
     * Saves from 30 s up to 2 min before the end and clears the entry within the last 2 min.
     * Example: a 100 min film (6_000_000 ms) saves up to 5_880_000 and clears from there on. With
     * an unknown duration any position of at least 30 s is saved; below 30 s the stored entry is
     * left as it is.
     */
    private fun saveResumePosition(positionMs: Long, durationMs: Long) {
        if (playbackKey.isBlank()) return
        if (
            positionMs >= MIN_RESUME_POSITION_MS &&
            (durationMs <= 0L || positionMs < durationMs - FINISHED_MARGIN_MS)
        ) {
            resumeStorage.edit().putLong(playbackKey, positionMs).apply()
        } else if (durationMs > 0L && positionMs >= durationMs - FINISHED_MARGIN_MS) {
            clearResumePosition()
        }
    }

    private fun clearResumePosition() {
        if (playbackKey.isBlank()) return
        // Both keys go through one editor, so they are removed in a single apply.
        val editor = resumeStorage.edit().remove(playbackKey)
        normalizedLegacyPlaybackKey()?.let(editor::remove)
        editor.apply()
    }

    /**
     * A blank legacy key, or one equal to the current key, is ignored.
     */
    private fun normalizedLegacyPlaybackKey(): String? = legacyPlaybackKey
        ?.trim()
        ?.takeIf { it.isNotBlank() && it != playbackKey }

    /**
     * Prefers the player's duration and falls back to the last published one while the player
     * reports none.
     */
    private fun effectiveDuration(): Long = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs

    /**
     * Matches on the Media3 error code name: ERROR_CODE_IO_NETWORK_CONNECTION_FAILED selects the
     * network message and ERROR_CODE_IO_BAD_HTTP_STATUS the unavailable one.
     */
    private fun PlaybackException.buildErrorMessage(): String {
        val code = errorCodeName.uppercase(Locale.ROOT)
        return when {
            code.contains("NETWORK_CONNECTION") || code.contains("NETWORK_UNAVAILABLE") ->
                "Connexion réseau indisponible.\nVérifiez votre connexion puis réessayez."
            code.contains("BAD_HTTP_STATUS") ->
                "Ce contenu est momentanément indisponible.\nVeuillez réessayer plus tard."
            else -> "Lecture impossible.\nVeuillez réessayer."
        }
    }

    private companion object {
        /**
         * Names of the two SharedPreferences files; renaming them leaves earlier stored data
         * unread.
         */
        const val RESUME_STORAGE_NAME = "df_vod_playback_positions"
        const val PLAYER_SETTINGS_STORAGE_NAME = "df_vod_player_preferences"
        const val PLAYER_SETTING_PLAYBACK_SPEED = "playback_speed"
        const val PLAYER_SETTING_ASPECT_RATIO = "aspect_ratio"
        const val PLAYER_SETTING_AUDIO_TRACK_NAME = "audio_track_name"
        const val PLAYER_SETTING_AUDIO_TRACK_LANGUAGE = "audio_track_language"
        const val PLAYER_SETTING_SUBTITLE_TRACK_NAME = "subtitle_track_name"
        const val PLAYER_SETTING_SUBTITLE_TRACK_LANGUAGE = "subtitle_track_language"
        const val PLAYER_SETTING_SUBTITLES_DISABLED = "subtitles_disabled"
        const val PLAYER_SETTING_SUBTITLE_TEXT_SIZE = "subtitle_text_size"
        const val PLAYER_SETTING_SUBTITLE_TEXT_COLOR = "subtitle_text_color"
        const val PLAYER_SETTING_SUBTITLE_BACKGROUND = "subtitle_background"
        const val PLAYER_SETTING_SUBTITLE_EDGE = "subtitle_edge"
        const val PLAYER_SETTING_SUBTITLE_POSITION = "subtitle_position"
        const val PLAYER_SETTING_SUBTITLE_OFFSET = "subtitle_offset"
        const val PLAYER_SETTING_PLAYBACK_OPTIMIZATION = "playback_optimization"
        const val DEFAULT_AUDIO_LANGUAGE = "fr"
        const val DEFAULT_SUBTITLE_LANGUAGE = "fr"
        const val MOVIE_USER_AGENT = "VLC/3.0.9 LibVLC/3.0.9"
        /**
         * Resume thresholds: nothing under 30 s is saved, the last 2 min count as finished, and
         * saves run at most every 10 s.
         */
        const val MIN_RESUME_POSITION_MS = 30_000L
        const val FINISHED_MARGIN_MS = 2 * 60 * 1_000L
        const val AUTO_SAVE_INTERVAL_MS = 10_000L
        const val CONTROLS_AUTO_HIDE_MS = 5_000L
        const val RECOVERY_BASE_DELAY_MS = 1_200L
        /**
         * Shared by error retries and stall reloads.
         */
        const val MAX_AUTOMATIC_RECOVERY_ATTEMPTS = 3
        const val NETWORK_CONNECT_TIMEOUT_MS = 15_000
        const val NETWORK_READ_TIMEOUT_MS = 30_000
        /**
         * Stall tuning: an advance must exceed 250 ms to count, and 30 s after a stall reload,
         * progress clears the reload counter.
         */
        const val STALL_MIN_PROGRESS_MS = 250L
        const val STALL_RECOVERY_RESET_AFTER_PROGRESS_MS = 30_000L
        const val VOD_MIN_BUFFER_MS = 30_000
        const val VOD_MAX_BUFFER_MS = 2 * 60 * 1_000
        const val VOD_BUFFER_FOR_PLAYBACK_MS = 3_000
        const val VOD_BUFFER_AFTER_REBUFFER_MS = 10_000
        const val SCRUB_PREVIEW_DEBOUNCE_MS = 220L
        const val SUBTITLE_OFFSET_REFRESH_DELAY_MS = 250L
        const val DEFAULT_PLAYBACK_SPEED = 1f
        const val MIN_PLAYBACK_SPEED = 0.5f
        const val MAX_PLAYBACK_SPEED = 2f
    }
}
