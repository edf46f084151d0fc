/*
 * Drives one ExoPlayer for a single video URL and exposes what the player screen needs as two
 * StateFlows, one for playback state and one for subtitle styling. Player listener callbacks, a
 * 500 ms polling loop and user actions all write the same ElviTorState through update. Settings
 * are read once at construction and written back as they change. The polling loop also saves
 * resume positions and watches for stalls; stalls and playback errors both lead to a bounded
 * number of reloads at the current position. Subtitle cue timing is shifted by the top-level
 * helpers, using an atomic offset that the subtitle parser factory reads. prepare loads the media,
 * and release tears everything down once.
 */
package elvitor

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.media3.common.Format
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
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Time with no forward movement (more than STALL_MIN_PROGRESS_MS) after which playback counts as
 * stalled.
 */
const val SERIES_STALL_DETECTION_TIMEOUT_MS = 12_000L

/**
 * Minimum realtime between two automatic stall reloads, so each reload gets at least this long
 * before another can start.
 */
const val SERIES_STALL_RECOVERY_COOLDOWN_MS = 10_000L

/**
 * Pure decision for the stall monitor: it returns true only when every gate below passes. Example:
 * optimization on, playWhenReady true, state BUFFERING, no recovery, no resume prompt, not ended,
 * no error, stagnant 12_000 ms and cooldown 10_000 ms returns true, while stagnant 11_999 ms
 * returns false. Before any reload the caller passes now minus 0, which is time since boot, so the
 * cooldown is normally already met.
 */
fun shouldRecoverSeriesPlaybackStall(
    optimizationEnabled: Boolean,
    playWhenReady: Boolean,
    playbackState: Int,
    isRecovering: Boolean,
    showResumeChoice: Boolean,
    isPlaybackEnded: Boolean,
    hasError: Boolean,
    stagnantForMs: Long,
    cooldownElapsedMs: Long,
): Boolean {
    return optimizationEnabled &&
        playWhenReady &&
        (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) &&
        !isRecovering &&
        !showResumeChoice &&
        !isPlaybackEnded &&
        !hasError &&
        stagnantForMs >= SERIES_STALL_DETECTION_TIMEOUT_MS &&
        cooldownElapsedMs >= SERIES_STALL_RECOVERY_COOLDOWN_MS
}

/**
 * Moves the parser's start window to match the shift that shiftSubtitleCues applies later. A cue
 * that must be shown from startTimeUs on is looked up at startTimeUs minus the offset. Example:
 * start 60_000_000 µs with offset +5_000_000 gives 55_000_000 µs, and offset −1_000_000 gives
 * 61_000_000 µs. A result below zero is clamped to 0.
 */
internal fun adjustedSubtitleOutputOptions(
    outputOptions: SubtitleParser.OutputOptions,
    subtitleOffsetUs: Long,
): SubtitleParser.OutputOptions {
    // With no start time there is no window to move, and a zero offset needs no change, so the
    // options are returned unchanged.
    if (outputOptions.startTimeUs == C.TIME_UNSET || subtitleOffsetUs == 0L) {
        return outputOptions
    }

    val startTimeUs = (outputOptions.startTimeUs - subtitleOffsetUs).coerceAtLeast(0L)
    // Keeps the caller's choice of whether to also emit the earlier cues afterwards; only the
    // start time moves.
    return if (outputOptions.outputAllCues) {
        SubtitleParser.OutputOptions.cuesAfterThenRemainingCuesBefore(startTimeUs)
    } else {
        SubtitleParser.OutputOptions.onlyCuesAfter(startTimeUs)
    }
}

/**
 * Shifts one parsed cue group by the offset and returns null when the group ends at or before
 * zero, so callers drop it. Example with offset −5_000_000 µs: start 2 s with duration 3 s ends at
 * 0 and is dropped. Start 4 s with duration 3 s becomes start 0 with duration 2 s. Start 10 s
 * becomes 5 s with its duration unchanged.
 */
internal fun shiftSubtitleCues(
    cuesWithTiming: CuesWithTiming,
    subtitleOffsetUs: Long,
): CuesWithTiming? {
    if (subtitleOffsetUs == 0L) {
        return cuesWithTiming
    }

    // A group without its own start time takes the offset itself as its start and keeps its
    // duration.
    if (cuesWithTiming.startTimeUs == C.TIME_UNSET) {
        return CuesWithTiming(
            cuesWithTiming.cues,
            subtitleOffsetUs,
            cuesWithTiming.durationUs,
        )
    }

    val startTimeUs = cuesWithTiming.startTimeUs + subtitleOffsetUs
    val durationUs = cuesWithTiming.durationUs
    // The end can only be computed from a known duration; with an unset duration, a negative start
    // is clamped below instead of being dropped.
    if (startTimeUs < 0L && durationUs != C.TIME_UNSET && startTimeUs + durationUs <= 0L) {
        return null
    }

    val shiftedStartTimeUs = startTimeUs.coerceAtLeast(0L)
    val shiftedDurationUs =
        when {
            // The part cut off before zero is subtracted from the duration, so the end stays where
            // the shift put it.
            startTimeUs < 0L && durationUs != C.TIME_UNSET ->
                (startTimeUs + durationUs).coerceAtLeast(0L)
            else -> durationUs
        }

    return CuesWithTiming(
        cuesWithTiming.cues,
        shiftedStartTimeUs,
        shiftedDurationUs,
    )
}

/**
 * Owns the player for one video (videoUrl). It stores the resume position under playbackKey in one
 * preferences file and player settings in another. onPlaybackConfirmed runs at most once per
 * instance, after 3 s of playing. ExoPlayer must be used from the thread it was built on, and
 * these coroutines run on Dispatchers.Main, so building and calling this class on the main thread
 * keeps all player access on one thread.
 */
class ElviTorViewModel(
    context: Context,
    private val videoUrl: String,
    private val playbackKey: String,
    private val onPlaybackConfirmed: () -> Unit
) {
    /**
     * The application context keeps the long-lived player and preference objects from referencing
     * a shorter-lived caller context.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs
     * launched code at once when already on the main thread. release cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val resumeStorage: SharedPreferences =
        appContext.getSharedPreferences(RESUME_STORAGE_NAME, Context.MODE_PRIVATE)
    private val playerSettingsStorage: SharedPreferences =
        appContext.getSharedPreferences(PLAYER_SETTINGS_STORAGE_NAME, Context.MODE_PRIVATE)

    /**
     * The stored speed is clamped to 0.5–2.0, so a stored 3.0 starts at 2.0.
     */
    private val initialPlaybackSpeed = playerSettingsStorage
        .getFloat(PLAYER_SETTING_PLAYBACK_SPEED, DEFAULT_PLAYBACK_SPEED)
        .coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
    /**
     * valueOf throws for an unknown or empty name, and runCatching turns that into FIT.
     */
    private val initialAspectRatioMode = runCatching {
        SeriesAspectRatioMode.valueOf(
            playerSettingsStorage.getString(
                PLAYER_SETTING_ASPECT_RATIO,
                SeriesAspectRatioMode.FIT.name
            ).orEmpty()
        )
    }.getOrDefault(SeriesAspectRatioMode.FIT)
    /**
     * The track preferences are vars because savePreferred* updates them. findPreferredTrack reads
     * them on each new load, while the selector's language defaults use only their initial values.
     */
    private var preferredAudioTrackName = playerSettingsStorage
        .getString(PLAYER_SETTING_AUDIO_TRACK_NAME, "")
        .orEmpty()
    /**
     * A blank stored language falls back to the default, so the selector always receives a
     * non-blank preferred language.
     */
    private var preferredAudioTrackLanguage = playerSettingsStorage
        .getString(PLAYER_SETTING_AUDIO_TRACK_LANGUAGE, DEFAULT_AUDIO_LANGUAGE)
        .orEmpty()
        .ifBlank { DEFAULT_AUDIO_LANGUAGE }
    private var preferredSubtitleTrackName = playerSettingsStorage
        .getString(PLAYER_SETTING_SUBTITLE_TRACK_NAME, "")
        .orEmpty()
    private var preferredSubtitleTrackLanguage = playerSettingsStorage
        .getString(PLAYER_SETTING_SUBTITLE_TRACK_LANGUAGE, DEFAULT_SUBTITLE_LANGUAGE)
        .orEmpty()
        .ifBlank { DEFAULT_SUBTITLE_LANGUAGE }
    /**
     * disableSubtitles sets this, savePreferredSubtitleTrack clears it, and
     * applySavedTrackPreferencesIfNeeded reads it on each new load.
     */
    private var subtitlesDisabledPreference = playerSettingsStorage
        .getBoolean(PLAYER_SETTING_SUBTITLES_DISABLED, false)
    /**
     * Each style setting is matched by enum name; an absent or unknown name gives the listed
     * default.
     */
    private val initialSubtitleTextSize = SeriesSubtitleTextSize.values().firstOrNull {
        it.name == playerSettingsStorage.getString(
            PLAYER_SETTING_SUBTITLE_TEXT_SIZE,
            SeriesSubtitleTextSize.NORMAL.name
        )
    } ?: SeriesSubtitleTextSize.NORMAL
    private val initialSubtitleTextColor = SeriesSubtitleTextColor.values().firstOrNull {
        it.name == playerSettingsStorage.getString(
            PLAYER_SETTING_SUBTITLE_TEXT_COLOR,
            SeriesSubtitleTextColor.WHITE.name
        )
    } ?: SeriesSubtitleTextColor.WHITE
    private val initialSubtitleBackground = SeriesSubtitleBackground.values().firstOrNull {
        it.name == playerSettingsStorage.getString(
            PLAYER_SETTING_SUBTITLE_BACKGROUND,
            SeriesSubtitleBackground.BLACK.name
        )
    } ?: SeriesSubtitleBackground.BLACK
    private val initialSubtitleEdge = SeriesSubtitleEdge.values().firstOrNull {
        it.name == playerSettingsStorage.getString(
            PLAYER_SETTING_SUBTITLE_EDGE,
            SeriesSubtitleEdge.SHADOW.name
        )
    } ?: SeriesSubtitleEdge.SHADOW
    private val initialSubtitlePosition = SeriesSubtitlePosition.values().firstOrNull {
        it.name == playerSettingsStorage.getString(
            PLAYER_SETTING_SUBTITLE_POSITION,
            SeriesSubtitlePosition.LOW.name
        )
    } ?: SeriesSubtitlePosition.LOW
    private val initialSubtitleOffset = SeriesSubtitleOffset.values().firstOrNull {
        it.name == playerSettingsStorage.getString(
            PLAYER_SETTING_SUBTITLE_OFFSET,
            SeriesSubtitleOffset.SYNCHRONIZED.name
        )
    } ?: SeriesSubtitleOffset.SYNCHRONIZED
    private val initialPlaybackOptimizationEnabled = playerSettingsStorage
        .getBoolean(PLAYER_SETTING_PLAYBACK_OPTIMIZATION, true)
    /**
     * Offset in microseconds, read through a lambda by the subtitle parser factory. AtomicLong
     * makes each set visible to whatever thread reads it. Example: DELAY_1_SECOND, which is 1_000
     * ms, stores 1_000_000.
     */
    private val subtitleOffsetUs = AtomicLong(initialSubtitleOffset.offsetMs * 1_000L)

    /**
     * Reset to false whenever a media item is loaded again, and set to true by
     * applySavedTrackPreferencesIfNeeded. Saved track choices are therefore forced once per load,
     * and later updateTracks calls do not override what the user picks afterwards.
     */
    private var trackPreferencesAppliedForCurrentMedia = false

    /**
     * Starts from the saved languages and the saved subtitles-off flag; exact track overrides come
     * later, once the tracks are known.
     */
    private val trackSelector = DefaultTrackSelector(appContext).apply {
        setParameters(
            buildUponParameters()
                .setPreferredAudioLanguage(preferredAudioTrackLanguage)
                .setPreferredTextLanguage(preferredSubtitleTrackLanguage)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesDisabledPreference)
        )
    }

    /**
     * Shared by the main and preview players; redirects between http and https are followed.
     */
    private val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(SERIES_USER_AGENT)
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(NETWORK_CONNECT_TIMEOUT_MS)
        .setReadTimeoutMs(NETWORK_READ_TIMEOUT_MS)

    /**
     * Buffers at least 30 s and at most 120 s. Playback starts once 3 s are buffered and resumes
     * after a rebuffer once 10 s are buffered. The time thresholds take priority over the
     * byte-size limit.
     */
    private val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            SERIES_MIN_BUFFER_MS,
            SERIES_MAX_BUFFER_MS,
            SERIES_BUFFER_FOR_PLAYBACK_MS,
            SERIES_BUFFER_AFTER_REBUFFER_MS
        )
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()

    /**
     * Decoder fallback lets a renderer try another decoder when the first one fails to initialise.
     */
    private val renderersFactory = DefaultRenderersFactory(appContext)
        .setEnableDecoderFallback(true)

    /**
     * The subtitle parser factory gets a lambda that reads subtitleOffsetUs at the moment it is
     * called, so it always sees the latest offset.
     */
    val player: ExoPlayer = ExoPlayer.Builder(appContext, renderersFactory)
        .setTrackSelector(trackSelector)
        .setLoadControl(loadControl)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(appContext)
                .setDataSourceFactory(dataSourceFactory)
                .setSubtitleParserFactory(OffsetSubtitleParserFactory { subtitleOffsetUs.get() })
        )
        .build()

    /**
     * The initial state carries the persisted speed, aspect ratio, subtitles-off flag, offset and
     * optimization setting; every other field keeps ElviTorState's defaults.
     */
    private val _uiState = MutableStateFlow(
        ElviTorState(
            playbackSpeed = initialPlaybackSpeed,
            aspectRatioMode = initialAspectRatioMode,
            subtitlesDisabled = subtitlesDisabledPreference,
            subtitleOffset = initialSubtitleOffset,
            playbackOptimizationEnabled = initialPlaybackOptimizationEnabled
        )
    )
    val uiState: StateFlow<ElviTorState> = _uiState.asStateFlow()

    /**
     * A separate flow: only the setSubtitle* style methods update it.
     */
    private val _subtitleStyleSettings = MutableStateFlow(
        SeriesSubtitleStyleSettings(
            textSize = initialSubtitleTextSize,
            textColor = initialSubtitleTextColor,
            background = initialSubtitleBackground,
            edge = initialSubtitleEdge,
            position = initialSubtitlePosition
        )
    )
    val subtitleStyleSettings: StateFlow<SeriesSubtitleStyleSettings> =
        _subtitleStyleSettings.asStateFlow()

    // Lecteur secondaire, muet et sans sous-titres, affichant une vignette
    // video pendant la recherche. Cree a la demande, libere a la fin du scrub.
    private var previewPlayer: ExoPlayer? = null
    /**
     * Debounce job for preview seeks, so only the latest scrub position is applied.
     */
    private var previewSeekJob: Job? = null

    /**
     * Null whenever no scrub preview is active.
     */
    val scrubPreviewPlayer: ExoPlayer? get() = previewPlayer

    /**
     * Each job field holds at most one running coroutine of its kind. The scheduling methods
     * either cancel the previous job or refuse to start while one is active, and release cancels
     * them all.
     */
    private var progressJob: Job? = null
    private var autoHideJob: Job? = null
    private var seekFeedbackJob: Job? = null
    private var resumeBannerJob: Job? = null
    private var playbackConfirmationJob: Job? = null
    private var recoveryJob: Job? = null
    private var sleepTimerJob: Job? = null
    private var subtitleOffsetRefreshJob: Job? = null
    /**
     * Stall baseline: the last position that counted as progress. TIME_UNSET makes the first
     * monitor call adopt the current position.
     */
    private var lastObservedPlaybackPositionMs: Long = C.TIME_UNSET
    /**
     * Measured with elapsedRealtime, so changes to the device clock cannot fake or hide a stall.
     */
    private var lastPlaybackProgressAtRealtimeMs = SystemClock.elapsedRealtime()
    /**
     * 0 means no automatic stall reload has run since the last full reset.
     */
    private var lastStallRecoveryAtRealtimeMs = 0L
    /**
     * Counts stall reloads only; playback errors are counted in uiState.recoveryAttempt.
     */
    private var consecutiveStallRecoveryAttempts = 0
    /**
     * One-shot guard for onPlaybackConfirmed.
     */
    private var playbackConfirmed = false
    /**
     * Wall-clock time of the last periodic resume save, compared against AUTO_SAVE_INTERVAL_MS.
     */
    private var lastSavedAtMs = 0L
    /**
     * Set once by release. prepare, the loops, the retries and the sleep timer check it and stop.
     */
    private var released = false

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // player.duration is C.TIME_UNSET, which is negative, until known, so the last
            // duration stored in state is kept instead.
            val currentDuration = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs
            // READY clears the error and the recovery fields, which is how a successful retry ends
            // recovery; other states keep them.
            _uiState.update { state ->
                state.copy(
                    isReady = playbackState == Player.STATE_READY,
                    isBuffering = playbackState == Player.STATE_BUFFERING,
                    durationMs = currentDuration,
                    errorMessage = if (playbackState == Player.STATE_READY) null else state.errorMessage,
                    recoveryAttempt = if (playbackState == Player.STATE_READY) 0 else state.recoveryAttempt,
                    isRecovering = if (playbackState == Player.STATE_READY) false else state.isRecovering
                )
            }

            // On READY the stall window restarts from now but keeps the consecutive reload count.
            // Tracks and technical info are then read, and the polling loop is started if it is
            // not running.
            if (playbackState == Player.STATE_READY) {
                resetStallObservation(resetRecoveryAttempts = false)
                updateTracks()
                updateTechnicalInfo()
                startProgressTracking()
            } else if (playbackState == Player.STATE_ENDED) {
                // After the end, no retry or timed sleep may fire, and the saved resume point is
                // removed so the next open starts at 0.
                recoveryJob?.cancel()
                sleepTimerJob?.cancel()
                clearResumePosition()
                _uiState.update { state ->
                    val finishedSleepTimerAtEndOfEpisode = state.sleepTimerOption.stopAtEndOfEpisode
                    state.copy(
                        isBuffering = false,
                        isPlaying = false,
                        isPlaybackEnded = true,
                        controlsVisible = false,
                        isLocked = false,
                        currentPositionMs = state.durationMs,
                        bufferedPercentage = 100,
                        activePanel = ElviTorPanel.NONE,
                        errorMessage = null,
                        recoveryAttempt = 0,
                        isRecovering = false,
                        resumePositionMs = 0L,
                        showResumeBanner = false,
                        showResumeChoice = false,
                        sleepTimerOption = SeriesSleepTimerOption.OFF,
                        sleepTimerRemainingMs = 0L,
                        sleepTimerFinished = state.sleepTimerFinished || finishedSleepTimerAtEndOfEpisode
                    )
                }
            }
        }

        // isPlaying is false during pause, buffering and after the end, so auto-hide is cancelled
        // in all those cases and the controls stay up.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
            if (isPlaying) {
                startProgressTracking()
                scheduleAutoHide()
                schedulePlaybackConfirmation()
            } else {
                autoHideJob?.cancel()
            }
        }

        // The track list and formats can change without a playback state change, so both are
        // rebuilt here too.
        override fun onTracksChanged(tracks: Tracks) {
            updateTracks()
            updateTechnicalInfo()
        }

        override fun onPlayerError(error: PlaybackException) {
            handlePlaybackError(error)
        }
    }

    /**
     * The listener is attached before any media is set, so every state change caused by prepare is
     * observed.
     */
    init {
        player.addListener(playerListener)
        player.setPlaybackSpeed(initialPlaybackSpeed)
    }

    /**
     * Starts a separate player on the same media item for scrub thumbnails, using the shared HTTP
     * factory. It does nothing after release, when a preview already exists, or when the main
     * player has no item.
     */
    fun beginScrubPreview(startPositionMs: Long) {
        if (released || previewPlayer != null) return
        val source = player.currentMediaItem ?: return

        // Caps video at 426×240 and disables the audio and text track types, so only a small video
        // stream is selected.
        val selector = DefaultTrackSelector(appContext).apply {
            setParameters(
                buildUponParameters()
                    .setMaxVideoSize(426, 240)
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            )
        }

        previewPlayer = ExoPlayer.Builder(appContext)
            .setTrackSelector(selector)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(appContext)
                    .setDataSourceFactory(dataSourceFactory)
            )
            .build()
            .apply {
                // CLOSEST_SYNC lands each seek on the nearest sync frame instead of decoding up to
                // the exact target.
                setSeekParameters(SeekParameters.CLOSEST_SYNC)
                volume = 0f
                // Kept paused, so the preview shows the frame at each seek position.
                playWhenReady = false
                setMediaItem(source)
                prepare()
                seekTo(startPositionMs.coerceAtLeast(0L))
            }
    }

    /**
     * Debounced seek: each call cancels the pending one, so only a position held for 220 ms is
     * sought. Example: calls at 0, 100 and 200 ms lead to one seek, at about 420 ms, to the last
     * position.
     */
    fun updateScrubPreview(positionMs: Long) {
        if (previewPlayer == null) return
        previewSeekJob?.cancel()
        previewSeekJob = scope.launch {
            delay(SCRUB_PREVIEW_DEBOUNCE_MS)
            previewPlayer?.seekTo(positionMs.coerceAtLeast(0L))
        }
    }

    /**
     * Works with or without an active preview; release also calls it.
     */
    fun endScrubPreview() {
        previewSeekJob?.cancel()
        previewSeekJob = null
        previewPlayer?.release()
        previewPlayer = null
    }

    /**
     * Loads videoUrl and chooses between direct playback and the resume prompt. With a saved
     * position of at least 30 s, such as 45_000 ms, the player seeks there but stays paused:
     * controls are hidden and showResumeChoice is set until resumeSavedPlayback or
     * restartFromBeginning runs. Otherwise playback starts at 0 with controls shown and auto-hide
     * scheduled. Nothing happens after release or with a blank URL.
     */
    fun prepare(title: String) {
        if (released || videoUrl.isBlank()) return

        // Each prepare starts with fresh stall counters.
        resetStallObservation(resetRecoveryAttempts = true, positionMs = 0L)
        val resumePositionMs = loadResumePosition()
        val shouldAskForResume = resumePositionMs >= MIN_RESUME_POSITION_MS

        _uiState.update {
            it.copy(
                title = title,
                isBuffering = true,
                isPlaying = !shouldAskForResume,
                isPlaybackEnded = false,
                controlsVisible = !shouldAskForResume,
                errorMessage = null,
                resumePositionMs = resumePositionMs,
                showResumeBanner = false,
                showResumeChoice = shouldAskForResume
            )
        }
        // New media, so the saved track preferences must be applied again once its tracks arrive.
        trackPreferencesAppliedForCurrentMedia = false

        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        if (shouldAskForResume) {
            // Seeking before prepare makes the first load start at the resume point.
            player.seekTo(resumePositionMs)
        }
        player.prepare()
        player.playWhenReady = !shouldAskForResume
        startProgressTracking()

        if (!shouldAskForResume) {
            scheduleAutoHide()
        }
    }

    /**
     * Accepts the resume prompt: it seeks to the saved point again, shows the resume banner for 5
     * s and starts playing. It is ignored when no prompt is shown.
     */
    fun resumeSavedPlayback() {
        val state = _uiState.value
        if (!state.showResumeChoice) return

        val resumePositionMs = state.resumePositionMs.coerceAtLeast(0L)
        if (resumePositionMs > 0L) {
            player.seekTo(resumePositionMs)
            // A seek is not progress, so the stall window restarts at the resume point.
            resetStallObservation(resetRecoveryAttempts = false, positionMs = resumePositionMs)
        }
        _uiState.update {
            it.copy(
                showResumeChoice = false,
                showResumeBanner = true,
                controlsVisible = true,
                isPlaying = true,
                isPlaybackEnded = false
            )
        }
        player.play()
        scheduleResumeBannerHide()
        scheduleAutoHide()
    }

    /**
     * Declines the resume prompt: the saved position is deleted, playback starts at 0, and the
     * stall counters reset. It is ignored when no prompt is shown.
     */
    fun restartFromBeginning() {
        if (!_uiState.value.showResumeChoice) return
        clearResumePosition()
        player.seekTo(0L)
        resetStallObservation(resetRecoveryAttempts = true, positionMs = 0L)
        _uiState.update {
            it.copy(
                showResumeChoice = false,
                showResumeBanner = false,
                resumePositionMs = 0L,
                controlsVisible = true,
                isPlaying = true,
                isPlaybackEnded = false,
                currentPositionMs = 0L
            )
        }
        player.play()
        scheduleAutoHide()
    }

    fun togglePlayPause() {
        if (player.isPlaying) {
            player.pause()
        } else {
            // From the ended state, play() alone would leave the player at its end, so a full
            // restart from 0 is done instead.
            if (player.playbackState == Player.STATE_ENDED) {
                restartPlaybackFromBeginning()
            } else {
                player.play()
            }
        }
        registerInteraction()
    }

    fun seekRelative(deltaMs: Long) {
        seekRelativeInternal(deltaMs, showControls = true)
    }

    /**
     * Same seek, but it does not reveal the controls or count as an interaction.
     */
    fun seekRelativeWithoutShowingControls(deltaMs: Long) {
        seekRelativeInternal(deltaMs, showControls = false)
    }

    /**
     * The target is clamped to 0..duration when the duration is known, and only at 0 otherwise.
     * Example: at 590_000 of 600_000 ms, +30_000 gives 600_000; at 10_000 ms, −30_000 gives 0.
     */
    private fun seekRelativeInternal(deltaMs: Long, showControls: Boolean) {
        val duration = effectiveDuration()
        val target = if (duration > 0L) {
            (player.currentPosition + deltaMs).coerceIn(0L, duration)
        } else {
            (player.currentPosition + deltaMs).coerceAtLeast(0L)
        }
        seekToInternal(target, showControls)
    }

    fun seekTo(positionMs: Long) {
        seekToInternal(positionMs, showControls = true)
    }

    /**
     * Clamps the position, seeks, and restarts the stall window at the target, because a backward
     * jump would otherwise look like no progress. The target is shown as seek feedback for 1.2 s,
     * and every new seek restarts those 1.2 s.
     */
    private fun seekToInternal(positionMs: Long, showControls: Boolean) {
        val duration = effectiveDuration()
        val target = if (duration > 0L) {
            positionMs.coerceIn(0L, duration)
        } else {
            positionMs.coerceAtLeast(0L)
        }
        player.seekTo(target)
        resetStallObservation(resetRecoveryAttempts = false, positionMs = target)
        // currentPositionMs is set at once, so the UI shows the target before the next 500 ms
        // tick.
        _uiState.update {
            it.copy(
                controlsVisible = if (showControls) true else it.controlsVisible,
                seekFeedbackMs = target,
                currentPositionMs = target
            )
        }
        seekFeedbackJob?.cancel()
        seekFeedbackJob = scope.launch {
            delay(1_200L)
            _uiState.update { it.copy(seekFeedbackMs = null) }
        }
        if (showControls) {
            registerInteraction()
        }
    }

    /**
     * While locked, a tap only shows the controls and never hides them. Otherwise it flips
     * visibility and starts or cancels auto-hide to match.
     */
    fun toggleControls() {
        if (_uiState.value.isLocked) {
            _uiState.update { it.copy(controlsVisible = true) }
        } else {
            val willBeVisible = !_uiState.value.controlsVisible
            _uiState.update { it.copy(controlsVisible = willBeVisible) }
            if (willBeVisible) scheduleAutoHide() else autoHideJob?.cancel()
        }
    }

    /**
     * Persists the flipped flag; while it is off, shouldRecoverSeriesPlaybackStall never allows a
     * stall reload. The stall counters reset either way.
     */
    fun togglePlaybackOptimization() {
        val enabled = !_uiState.value.playbackOptimizationEnabled
        playerSettingsStorage.edit()
            .putBoolean(PLAYER_SETTING_PLAYBACK_OPTIMIZATION, enabled)
            .apply()
        _uiState.update {
            it.copy(playbackOptimizationEnabled = enabled)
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
     * Ignored while the resume prompt is shown, so taps there neither reveal the controls nor
     * schedule hiding.
     */
    fun registerInteraction() {
        if (_uiState.value.showResumeChoice) return
        if (!_uiState.value.controlsVisible) {
            _uiState.update { it.copy(controlsVisible = true) }
        }
        scheduleAutoHide()
    }

    /**
     * Locking or unlocking closes any panel and shows the controls. While locked, auto-hide is
     * cancelled, so the controls stay until unlocked or hidden explicitly.
     */
    fun toggleLock() {
        val locked = !_uiState.value.isLocked
        _uiState.update {
            it.copy(
                isLocked = locked,
                controlsVisible = true,
                activePanel = ElviTorPanel.NONE
            )
        }
        if (locked) autoHideJob?.cancel() else scheduleAutoHide()
    }

    /**
     * Ignored while the resume prompt is shown. Auto-hide is cancelled here, and scheduleAutoHide
     * refuses to run while a panel is open, so the controls stay up until closePanel.
     */
    fun openPanel(panel: ElviTorPanel) {
        if (_uiState.value.showResumeChoice) return
        autoHideJob?.cancel()
        _uiState.update { it.copy(activePanel = panel, controlsVisible = true) }
    }

    fun closePanel() {
        _uiState.update { it.copy(activePanel = ElviTorPanel.NONE) }
        scheduleAutoHide()
    }

    /**
     * Clamped to 0.5–2.0 before it is applied and stored, so 2.5 becomes 2.0; the panel is also
     * closed.
     */
    fun setPlaybackSpeed(speed: Float) {
        val safeSpeed = speed.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
        player.setPlaybackSpeed(safeSpeed)
        playerSettingsStorage.edit().putFloat(PLAYER_SETTING_PLAYBACK_SPEED, safeSpeed).apply()
        _uiState.update { it.copy(playbackSpeed = safeSpeed, activePanel = ElviTorPanel.NONE) }
        scheduleAutoHide()
    }

    /**
     * Only stored and published in uiState; the player itself is not changed here.
     */
    fun setAspectRatio(mode: SeriesAspectRatioMode) {
        playerSettingsStorage.edit().putString(PLAYER_SETTING_ASPECT_RATIO, mode.name).apply()
        _uiState.update { it.copy(aspectRatioMode = mode, activePanel = ElviTorPanel.NONE) }
        scheduleAutoHide()
    }

    /**
     * Forces the chosen track with an override on its track group, turning audio back on in case
     * it was off. Its name and language are remembered for later media.
     */
    fun selectAudioTrack(track: SeriesTrackInfo) {
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(
                    TrackSelectionOverride(track.trackGroup, track.trackIndex)
                )
        )
        savePreferredAudioTrack(track)
        closePanel()
    }

    /**
     * Same as for audio; choosing a subtitle track also clears the subtitles-off preference in
     * memory and in storage.
     */
    fun selectSubtitleTrack(track: SeriesTrackInfo) {
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(
                    TrackSelectionOverride(track.trackGroup, track.trackIndex)
                )
        )
        savePreferredSubtitleTrack(track)
        _uiState.update { it.copy(subtitlesDisabled = false) }
        closePanel()
    }

    /**
     * Disables the text track type, persists that choice and clears the selected subtitle id.
     * applySavedTrackPreferencesIfNeeded disables it again on every new load.
     */
    fun disableSubtitles() {
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        )
        subtitlesDisabledPreference = true
        playerSettingsStorage.edit()
            .putBoolean(PLAYER_SETTING_SUBTITLES_DISABLED, true)
            .apply()
        _uiState.update {
            it.copy(
                selectedSubtitleTrackId = null,
                subtitlesDisabled = true,
                activePanel = ElviTorPanel.NONE
            )
        }
        scheduleAutoHide()
    }

    /**
     * Each style setter persists the enum name, updates the style flow and counts as an
     * interaction.
     */
    fun setSubtitleTextSize(textSize: SeriesSubtitleTextSize) {
        saveSubtitleStyleEnum(PLAYER_SETTING_SUBTITLE_TEXT_SIZE, textSize)
        _subtitleStyleSettings.update { it.copy(textSize = textSize) }
        registerInteraction()
    }

    fun setSubtitleTextColor(textColor: SeriesSubtitleTextColor) {
        saveSubtitleStyleEnum(PLAYER_SETTING_SUBTITLE_TEXT_COLOR, textColor)
        _subtitleStyleSettings.update { it.copy(textColor = textColor) }
        registerInteraction()
    }

    fun setSubtitleBackground(background: SeriesSubtitleBackground) {
        saveSubtitleStyleEnum(PLAYER_SETTING_SUBTITLE_BACKGROUND, background)
        _subtitleStyleSettings.update { it.copy(background = background) }
        registerInteraction()
    }

    fun setSubtitleEdge(edge: SeriesSubtitleEdge) {
        saveSubtitleStyleEnum(PLAYER_SETTING_SUBTITLE_EDGE, edge)
        _subtitleStyleSettings.update { it.copy(edge = edge) }
        registerInteraction()
    }

    fun setSubtitlePosition(position: SeriesSubtitlePosition) {
        saveSubtitleStyleEnum(PLAYER_SETTING_SUBTITLE_POSITION, position)
        _subtitleStyleSettings.update { it.copy(position = position) }
        registerInteraction()
    }

    /**
     * Choosing the current offset again does nothing. Otherwise the new value goes into the atomic
     * that the parser factory reads. After a 250 ms debounce the media is reloaded, so subtitles
     * parsed from then on use it; rapid changes produce a single reload.
     */
    fun setSubtitleOffset(offset: SeriesSubtitleOffset) {
        if (_uiState.value.subtitleOffset == offset) return
        playerSettingsStorage.edit()
            .putString(PLAYER_SETTING_SUBTITLE_OFFSET, offset.name)
            .apply()
        subtitleOffsetUs.set(offset.offsetMs * 1_000L)
        _uiState.update { it.copy(subtitleOffset = offset) }

        subtitleOffsetRefreshJob?.cancel()
        subtitleOffsetRefreshJob = scope.launch {
            delay(SUBTITLE_OFFSET_REFRESH_DELAY_MS)
            refreshSubtitleTiming()
        }
    }

    /**
     * Replaces any running countdown. OFF clears the timer. END_OF_EPISODE only records the choice
     * and is completed by the ENDED handler. A fixed option starts a countdown measured with
     * elapsedRealtime.
     */
    fun setSleepTimer(option: SeriesSleepTimerOption) {
        sleepTimerJob?.cancel()
        when {
            option == SeriesSleepTimerOption.OFF -> {
                _uiState.update {
                    it.copy(
                        activePanel = ElviTorPanel.NONE,
                        sleepTimerOption = SeriesSleepTimerOption.OFF,
                        sleepTimerRemainingMs = 0L,
                        sleepTimerFinished = false
                    )
                }
            }

            option.stopAtEndOfEpisode -> {
                _uiState.update {
                    it.copy(
                        activePanel = ElviTorPanel.NONE,
                        sleepTimerOption = option,
                        sleepTimerRemainingMs = 0L,
                        sleepTimerFinished = false
                    )
                }
            }

            option.durationMs != null -> {
                // Any duration gets at least 1 s; MINUTES_15, for example, gives 900_000 ms.
                val durationMs = option.durationMs.coerceAtLeast(1_000L)
                val endAt = SystemClock.elapsedRealtime() + durationMs
                _uiState.update {
                    it.copy(
                        activePanel = ElviTorPanel.NONE,
                        sleepTimerOption = option,
                        sleepTimerRemainingMs = durationMs,
                        sleepTimerFinished = false
                    )
                }

                sleepTimerJob = scope.launch {
                    // Publishes the remaining time about once a second and waits less near the
                    // end. Example: with 400 ms left it waits 400 ms, the remaining time becomes
                    // 0, and the loop exits.
                    while (!released) {
                        val remainingMs = (endAt - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                        _uiState.update { it.copy(sleepTimerRemainingMs = remainingMs) }
                        if (remainingMs <= 0L) break
                        delay(minOf(1_000L, remainingMs))
                    }

                    // When the countdown ends, the position is saved before pausing so the next
                    // open can resume there. The controls are then hidden and sleepTimerFinished
                    // is raised until consumeSleepTimerFinished clears it.
                    if (!released) {
                        saveResumePosition(player.currentPosition, effectiveDuration())
                        player.pause()
                        _uiState.update {
                            it.copy(
                                controlsVisible = false,
                                activePanel = ElviTorPanel.NONE,
                                sleepTimerOption = SeriesSleepTimerOption.OFF,
                                sleepTimerRemainingMs = 0L,
                                sleepTimerFinished = true
                            )
                        }
                    }
                }
            }
        }
        scheduleAutoHide()
    }

    /**
     * Clears the finished flag so the event is reported only once.
     */
    fun consumeSleepTimerFinished() {
        _uiState.update { it.copy(sleepTimerFinished = false) }
    }

    /**
     * Manual retry: it cancels any pending automatic retry and reloads now. performRetry resets
     * the stall counters and sets recoveryAttempt to 1, so a following playback error has two
     * automatic retries left (attempts 2 and 3).
     */
    fun retryNow() {
        recoveryJob?.cancel()
        performRetry(attempt = (_uiState.value.recoveryAttempt + 1).coerceAtLeast(1), manual = true)
    }

    /**
     * Goes through saveResumePosition, so positions under 30 s or near the end are not stored as
     * resume points.
     */
    fun saveProgressNow() {
        saveResumePosition(player.currentPosition, effectiveDuration())
    }

    /**
     * Runs only once. It saves the position while the player still reports it, then cancels every
     * job and the preview. The listener is detached before stop, so the resulting state change
     * does not reach the state flow. Finally it releases the player and cancels the scope.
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
     * Restarts after the end: it resets the playback fields and forgets the saved position and
     * stall counters. It seeks the loaded item to 0, or loads the URL when no item is set, and
     * then plays.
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
                isPlaybackEnded = false,
                controlsVisible = true,
                currentPositionMs = 0L,
                bufferedPercentage = 0,
                errorMessage = null,
                recoveryAttempt = 0,
                isRecovering = false,
                seekFeedbackMs = null,
                resumePositionMs = 0L,
                showResumeBanner = false,
                showResumeChoice = false
            )
        }
        trackPreferencesAppliedForCurrentMedia = false
        resetStallObservation(resetRecoveryAttempts = true, positionMs = 0L)

        val restartItemAlreadyLoaded = player.mediaItemCount > 0
        if (!restartItemAlreadyLoaded) {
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
     * Starts the single 500 ms polling loop unless one is already active; the loop runs until
     * release, including while paused.
     */
    private fun startProgressTracking() {
        if (progressJob?.isActive == true) return
        progressJob = scope.launch {
            while (!released) {
                val duration = effectiveDuration()
                val position = player.currentPosition.coerceAtLeast(0L)
                val nowRealtimeMs = SystemClock.elapsedRealtime()
                _uiState.update { state ->
                    val finalDuration = duration.takeIf { it > 0L } ?: state.durationMs
                    // Buffered percentage is computed from bufferedPosition when the duration is
                    // known; 90_000 of 600_000 ms gives 15. Otherwise the player's own percentage
                    // is used.
                    val buffered = if (finalDuration > 0L) {
                        ((player.bufferedPosition * 100L) / finalDuration).toInt().coerceIn(0, 100)
                    } else {
                        player.bufferedPercentage.coerceIn(0, 100)
                    }
                    state.copy(
                        currentPositionMs = position,
                        durationMs = finalDuration,
                        bufferedPercentage = buffered
                    )
                }
                // Position and time are sampled once per tick, so the stall check sees the same
                // values as the UI.
                monitorPlaybackStall(position, nowRealtimeMs)
                val nowMs = System.currentTimeMillis()
                // Saves about every 10 s of wall-clock time while playing; ticks while paused do
                // not save.
                if (player.isPlaying && nowMs - lastSavedAtMs >= AUTO_SAVE_INTERVAL_MS) {
                    saveResumePosition(position, duration)
                    lastSavedAtMs = nowMs
                }
                delay(500L)
            }
        }
    }

    /**
     * Hides the controls after 5 s. The conditions are checked both now and when the delay ends,
     * because the prompt, lock, panel or playing state may change in between; each call cancels
     * the previous timer.
     */
    private fun scheduleAutoHide() {
        autoHideJob?.cancel()
        val state = _uiState.value
        if (state.showResumeChoice || state.isLocked || state.activePanel != ElviTorPanel.NONE || !player.isPlaying) return
        autoHideJob = scope.launch {
            delay(CONTROLS_AUTO_HIDE_MS)
            _uiState.update { current ->
                if (!current.showResumeChoice && !current.isLocked && current.activePanel == ElviTorPanel.NONE && current.isPlaying) {
                    current.copy(controlsVisible = false)
                } else {
                    current
                }
            }
        }
    }

    /**
     * Calls onPlaybackConfirmed once per instance after 3 s. If playback is no longer running at
     * that moment, nothing happens, and the next start of playback schedules the check again.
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
     * Called on every polling tick. Progress means the position moved more than 250 ms past the
     * baseline: with a baseline of 100_000 ms, 100_200 is not progress but 100_300 is. Progress
     * moves the baseline and, once 30 s have passed since the last stall reload, clears the
     * consecutive count. Without progress, a reload starts only when
     * shouldRecoverSeriesPlaybackStall agrees; the fourth consecutive one instead shows an error
     * and pauses.
     */
    private fun monitorPlaybackStall(positionMs: Long, nowRealtimeMs: Long) {
        val state = _uiState.value
        val lastPositionMs = lastObservedPlaybackPositionMs
        if (lastPositionMs == C.TIME_UNSET || positionMs > lastPositionMs + STALL_MIN_PROGRESS_MS) {
            lastObservedPlaybackPositionMs = positionMs
            lastPlaybackProgressAtRealtimeMs = nowRealtimeMs
            if (lastStallRecoveryAtRealtimeMs > 0L &&
                nowRealtimeMs - lastStallRecoveryAtRealtimeMs >= STALL_RECOVERY_RESET_AFTER_PROGRESS_MS
            ) {
                consecutiveStallRecoveryAttempts = 0
            }
            return
        }

        if (!shouldRecoverSeriesPlaybackStall(
                optimizationEnabled = state.playbackOptimizationEnabled,
                playWhenReady = player.playWhenReady,
                playbackState = player.playbackState,
                isRecovering = state.isRecovering,
                showResumeChoice = state.showResumeChoice,
                isPlaybackEnded = state.isPlaybackEnded,
                hasError = state.errorMessage != null,
                stagnantForMs = nowRealtimeMs - lastPlaybackProgressAtRealtimeMs,
                cooldownElapsedMs = nowRealtimeMs - lastStallRecoveryAtRealtimeMs
            )
        ) {
            // A paused or finished playback restarts the observation window.
            if (!player.playWhenReady || state.showResumeChoice || state.isPlaybackEnded || state.errorMessage != null) {
                // Buffering with playWhenReady true is not reset here, so a long rebuffer keeps
                // counting toward a stall.
                resetStallObservation(resetRecoveryAttempts = false, positionMs = positionMs, nowRealtimeMs = nowRealtimeMs)
            }
            return
        }

        val nextAttempt = consecutiveStallRecoveryAttempts + 1
        // The error message also blocks later stall checks, through hasError, until a retry clears
        // it.
        if (nextAttempt > MAX_AUTOMATIC_RECOVERY_ATTEMPTS) {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    controlsVisible = true,
                    errorMessage = "La vidéo reste bloquée. Réessayez la lecture.",
                    isRecovering = false
                )
            }
            player.pause()
            return
        }

        // Recording the time starts the 10 s cooldown and the 30 s window after which progress
        // clears the count.
        consecutiveStallRecoveryAttempts = nextAttempt
        lastStallRecoveryAtRealtimeMs = nowRealtimeMs
        resetStallObservation(resetRecoveryAttempts = false, positionMs = positionMs, nowRealtimeMs = nowRealtimeMs)
        performRetry(attempt = nextAttempt, manual = false)
    }

    /**
     * Moves the stall baseline to positionMs at nowRealtimeMs, with the defaults read from the
     * player and the clock at each call. resetRecoveryAttempts also forgets the consecutive count
     * and the time of the last reload.
     */
    private fun resetStallObservation(
        resetRecoveryAttempts: Boolean,
        positionMs: Long = player.currentPosition.coerceAtLeast(0L),
        nowRealtimeMs: Long = SystemClock.elapsedRealtime()
    ) {
        lastObservedPlaybackPositionMs = positionMs
        lastPlaybackProgressAtRealtimeMs = nowRealtimeMs
        if (resetRecoveryAttempts) {
            consecutiveStallRecoveryAttempts = 0
            lastStallRecoveryAtRealtimeMs = 0L
        }
    }

    /**
     * Hides the resume banner 5 s after the latest call.
     */
    private fun scheduleResumeBannerHide() {
        resumeBannerJob?.cancel()
        resumeBannerJob = scope.launch {
            delay(5_000L)
            _uiState.update { it.copy(showResumeBanner = false) }
        }
    }

    /**
     * The first three errors since the last READY, which resets recoveryAttempt to 0, are retried
     * automatically after 1.2 s, 2.4 s and 3.6 s. The fourth error shows a message built from its
     * error code. errorMessage stays null while retrying, so no error is shown during recovery.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val nextAttempt = _uiState.value.recoveryAttempt + 1
        if (nextAttempt <= MAX_AUTOMATIC_RECOVERY_ATTEMPTS) {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    controlsVisible = !it.showResumeChoice,
                    errorMessage = null,
                    recoveryAttempt = nextAttempt,
                    isRecovering = true
                )
            }
            recoveryJob?.cancel()
            recoveryJob = scope.launch {
                retryAfterPlaybackError(nextAttempt)
            }
            return
        }

        val message = buildErrorMessage(error)
        _uiState.update {
            it.copy(
                isBuffering = false,
                controlsVisible = !it.showResumeChoice,
                errorMessage = message,
                isRecovering = false
            )
        }
    }

    /**
     * Linear backoff of attempt × 1_200 ms; a release during the wait skips the retry.
     */
    private suspend fun retryAfterPlaybackError(attempt: Int) {
        val delayMs = RECOVERY_BASE_DELAY_MS * attempt
        delay(delayMs)
        if (!released) performRetry(attempt, manual = false)
    }

    /**
     * Reloads videoUrl from scratch at the earlier position and speed, then resumes playing unless
     * the resume prompt is up. Manual retries reset the stall counters and report attempt 1;
     * automatic retries report the attempt passed in.
     */
    internal fun performRetry(attempt: Int, manual: Boolean) {
        if (released) return
        if (manual) resetStallObservation(resetRecoveryAttempts = true)
        // Read before stop(), so the reload resumes where playback was.
        val resumePosition = player.currentPosition.coerceAtLeast(0L)
        _uiState.update {
            it.copy(
                isBuffering = true,
                controlsVisible = !it.showResumeChoice,
                errorMessage = null,
                recoveryAttempt = if (manual) 1 else attempt,
                isRecovering = true
            )
        }
        player.stop()
        // A fresh load means the saved track preferences are applied again.
        trackPreferencesAppliedForCurrentMedia = false
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        if (resumePosition > 0L) {
            player.seekTo(resumePosition)
        }
        resetStallObservation(
            resetRecoveryAttempts = false,
            positionMs = resumePosition
        )
        player.prepare()
        player.playWhenReady = !_uiState.value.showResumeChoice
    }

    /**
     * Reloads the same URL at the current position and keeps playWhenReady, so subtitles parsed
     * from then on use the new offset. It is skipped after release or when nothing is loaded.
     */
    private fun refreshSubtitleTiming() {
        if (released || videoUrl.isBlank() || player.mediaItemCount <= 0) return

        val refreshPositionMs = player.currentPosition.coerceAtLeast(0L)
        val shouldPlayWhenReady = player.playWhenReady
        trackPreferencesAppliedForCurrentMedia = false
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        if (refreshPositionMs > 0L) player.seekTo(refreshPositionMs)
        player.setPlaybackSpeed(_uiState.value.playbackSpeed)
        player.prepare()
        player.playWhenReady = shouldPlayWhenReady
    }

    /**
     * Rebuilds the audio and subtitle lists from player.currentTracks; other track types are read
     * but not kept. The selected ids come from the tracks the player marks as selected, except
     * that subtitles report none while disabled. Saved preferences are then applied once per load.
     */
    private fun updateTracks() {
        val audioTracks = mutableListOf<SeriesTrackInfo>()
        val subtitleTracks = mutableListOf<SeriesTrackInfo>()
        player.currentTracks.groups.forEachIndexed { groupIndex, group ->
            for (index in 0 until group.mediaTrackGroup.length) {
                val format = group.mediaTrackGroup.getFormat(index)
                val formatLanguage = format.language.orEmpty().trim()
                // Name order: the format label, then a real language code, then a 1-based
                // placeholder. For example, the third track of a group with no label or language
                // becomes "Piste 3".
                val rawTrackName = format.label?.trim().takeUnless { it.isNullOrBlank() }
                    ?: formatLanguage.takeIf { isKnownTrackLanguage(it) }
                    ?: "Piste ${index + 1}"
                val isForcedSubtitle = (format.selectionFlags and C.SELECTION_FLAG_FORCED) != 0
                val isDefaultTrack = (format.selectionFlags and C.SELECTION_FLAG_DEFAULT) != 0
                val presentation = buildTrackPresentation(
                    trackType = group.type,
                    trackIndex = index,
                    rawName = rawTrackName,
                    rawLanguage = formatLanguage,
                    sampleMimeType = format.sampleMimeType,
                    codec = format.codecs,
                    channelCount = format.channelCount,
                    isForced = isForcedSubtitle,
                    isDefault = isDefaultTrack
                )
                // The id joins group index, track index and format id, such as "1:0:3", so it
                // differs between tracks even when formats have no id. A blank language is stored
                // as "Inconnu", which isKnownTrackLanguage rejects.
                val info = SeriesTrackInfo(
                    id = "$groupIndex:$index:${format.id.orEmpty()}",
                    name = rawTrackName,
                    language = formatLanguage.ifBlank { "Inconnu" },
                    displayName = presentation.first,
                    details = presentation.second,
                    isForced = isForcedSubtitle,
                    isDefault = isDefaultTrack,
                    trackGroup = group.mediaTrackGroup,
                    trackIndex = index,
                    isSelected = group.isTrackSelected(index)
                )
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> audioTracks += info
                    C.TRACK_TYPE_TEXT -> subtitleTracks += info
                }
            }
        }
        _uiState.update {
            it.copy(
                audioTracks = audioTracks,
                subtitleTracks = subtitleTracks,
                selectedAudioTrackId = audioTracks.firstOrNull { track -> track.isSelected }?.id,
                selectedSubtitleTrackId = if (it.subtitlesDisabled) null else subtitleTracks.firstOrNull { track -> track.isSelected }?.id
            )
        }
        applySavedTrackPreferencesIfNeeded(
            audioTracks = audioTracks,
            subtitleTracks = subtitleTracks
        )
    }

    /**
     * Returns the display name paired with the details. A raw name counts as a title only if it is
     * not generic and not just the language code; otherwise the French language name or a numbered
     * fallback is used. Audio example: label "VF", language "fr", 6 channels and "audio/eac3" give
     * "VF" with "Français • 5.1 • Dolby Digital Plus". Text example: no label and language "en"
     * give "Sous-titres anglais".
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
        isDefault: Boolean
    ): Pair<String, String> {
        val localizedLanguage = localizedTrackLanguage(rawLanguage)
        val hasMeaningfulName = isMeaningfulTrackLabel(rawName)
        val semanticName = rawName
            .takeIf { hasMeaningfulName && !it.equals(rawLanguage, ignoreCase = true) }
        val codecLabel = trackCodecLabel(sampleMimeType, codec)

        return when (trackType) {
            C.TRACK_TYPE_AUDIO -> {
                val name = semanticName
                    ?: localizedLanguage
                    ?: "Piste audio ${trackIndex + 1}"
                val detail = buildList {
                    // The language is added only when the title does not already contain it;
                    // distinct later removes repeated parts.
                    if (semanticName != null && localizedLanguage != null && !semanticName.contains(localizedLanguage, ignoreCase = true)) {
                        add(localizedLanguage)
                    }
                    audioChannelLabel(channelCount)?.let(::add)
                    codecLabel?.let(::add)
                    if (isDefault) add("Par défaut")
                }.distinct().joinToString(" • ")
                name to detail
            }

            C.TRACK_TYPE_TEXT -> {
                val name = semanticName
                    ?: localizedLanguage
                        ?.let { language -> "Sous-titres ${language.replaceFirstChar { it.lowercase(Locale.FRENCH) }}" }
                    ?: "Sous-titres ${trackIndex + 1}"
                val detail = buildList {
                    if (semanticName != null && localizedLanguage != null && !semanticName.contains(localizedLanguage, ignoreCase = true)) {
                        add(localizedLanguage)
                    }
                    if (isForced) add("Forcés")
                    if (isDefault) add("Par défaut")
                    codecLabel?.let(::add)
                }.distinct().joinToString(" • ")
                name to detail
            }

            else -> rawName to ""
        }
    }

    /**
     * Returns the French, capitalised name of a language code. "_" becomes "-" for forLanguageTag,
     * so "pt_BR" is read as "pt-BR". It returns null for placeholder codes, or when no French name
     * exists and the code comes back unchanged.
     */
    private fun localizedTrackLanguage(rawLanguage: String): String? {
        val code = rawLanguage.trim().replace('_', '-')
        if (!isKnownTrackLanguage(code)) return null
        val localized = Locale.forLanguageTag(code).getDisplayLanguage(Locale.FRENCH).trim()
        if (localized.isBlank() || localized.equals(code, ignoreCase = true)) return null
        return localized.replaceFirstChar { it.titlecase(Locale.FRENCH) }
    }

    /**
     * Rejects blank values and placeholder words for an unknown language, ignoring case.
     */
    private fun isKnownTrackLanguage(value: String): Boolean {
        val normalized = value.trim()
        return normalized.isNotBlank() &&
            !normalized.equals("und", ignoreCase = true) &&
            !normalized.equals("unknown", ignoreCase = true) &&
            !normalized.equals("inconnu", ignoreCase = true) &&
            !normalized.equals("null", ignoreCase = true)
    }

    /**
     * Generic labels such as "Track 2", "piste", "Audio" or "Sous-titres 1" do not count as names.
     */
    private fun isMeaningfulTrackLabel(value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isBlank() || normalized.equals("inconnu", ignoreCase = true)) return false
        val genericName = Regex("(?i)^(track|piste|audio|subtitle|subtitles|sous-titres?)\\s*\\d*$")
        return !genericName.matches(normalized)
    }

    /**
     * A count of 0 or less means unknown and gives no label.
     */
    private fun audioChannelLabel(channelCount: Int): String? = when (channelCount) {
        1 -> "Mono"
        2 -> "Stéréo"
        6 -> "5.1"
        8 -> "7.1"
        else -> if (channelCount > 0) "$channelCount canaux" else null
    }

    /**
     * Mime type and codec are compared in lower case, and the first match wins, so "eac3" is
     * tested before "ac3", which it contains.
     */
    private fun trackCodecLabel(sampleMimeType: String?, codec: String?): String? {
        val mime = sampleMimeType?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val rawCodec = codec?.trim()?.lowercase(Locale.ROOT).orEmpty()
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
     * Runs once per load. Audio is overridden only when a preferred track exists and is not
     * already selected. Subtitles are either disabled again by the saved off flag or overridden
     * the same way. Parameters are set only when something changed.
     */
    private fun applySavedTrackPreferencesIfNeeded(
        audioTracks: List<SeriesTrackInfo>,
        subtitleTracks: List<SeriesTrackInfo>
    ) {
        if (trackPreferencesAppliedForCurrentMedia) return
        trackPreferencesAppliedForCurrentMedia = true

        val preferredAudio = findPreferredTrack(
            tracks = audioTracks,
            preferredName = preferredAudioTrackName,
            preferredLanguage = preferredAudioTrackLanguage
        )
        val preferredSubtitle = if (subtitlesDisabledPreference) {
            null
        } else {
            findPreferredTrack(
                tracks = subtitleTracks,
                preferredName = preferredSubtitleTrackName,
                preferredLanguage = preferredSubtitleTrackLanguage
            )
        }

        val updates = trackSelector.buildUponParameters()
        var hasPendingUpdates = false

        if (preferredAudio != null && !preferredAudio.isSelected) {
            updates.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(TrackSelectionOverride(preferredAudio.trackGroup, preferredAudio.trackIndex))
            hasPendingUpdates = true
        }

        if (subtitlesDisabledPreference) {
            updates.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
            hasPendingUpdates = true
        } else if (preferredSubtitle != null && !preferredSubtitle.isSelected) {
            updates.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(preferredSubtitle.trackGroup, preferredSubtitle.trackIndex))
            hasPendingUpdates = true
        }

        if (hasPendingUpdates) {
            trackSelector.setParameters(updates)
        }
    }

    /**
     * Three passes, where the first hit wins: name and language both match, then language alone,
     * then name alone; comparison is trimmed and ignores case. Example: preference "VF"/"fr" with
     * tracks ("VO","en") and ("Français","fr") picks the second track in the language pass.
     * Returns null for an empty list or when nothing matches.
     */
    private fun findPreferredTrack(
        tracks: List<SeriesTrackInfo>,
        preferredName: String,
        preferredLanguage: String
    ): SeriesTrackInfo? {
        if (tracks.isEmpty()) return null

        val normalizedName = normalizeTrackPreference(preferredName)
        val normalizedLanguage = normalizeTrackPreference(preferredLanguage)

        return tracks.firstOrNull { track ->
            normalizedName.isNotBlank() &&
                normalizedLanguage.isNotBlank() &&
                normalizeTrackPreference(track.name) == normalizedName &&
                normalizeTrackPreference(track.language) == normalizedLanguage
        } ?: tracks.firstOrNull { track ->
            normalizedLanguage.isNotBlank() &&
                normalizeTrackPreference(track.language) == normalizedLanguage
        } ?: tracks.firstOrNull { track ->
            normalizedName.isNotBlank() &&
                normalizeTrackPreference(track.name) == normalizedName
        }
    }

    /**
     * A blank language falls back to the default, so the stored preference is never blank.
     */
    private fun savePreferredAudioTrack(track: SeriesTrackInfo) {
        preferredAudioTrackName = track.name.trim()
        preferredAudioTrackLanguage = track.language.trim().ifBlank { DEFAULT_AUDIO_LANGUAGE }

        playerSettingsStorage.edit()
            .putString(PLAYER_SETTING_AUDIO_TRACK_NAME, preferredAudioTrackName)
            .putString(PLAYER_SETTING_AUDIO_TRACK_LANGUAGE, preferredAudioTrackLanguage)
            .apply()
    }

    private fun savePreferredSubtitleTrack(track: SeriesTrackInfo) {
        preferredSubtitleTrackName = track.name.trim()
        preferredSubtitleTrackLanguage = track.language.trim().ifBlank { DEFAULT_SUBTITLE_LANGUAGE }
        subtitlesDisabledPreference = false

        playerSettingsStorage.edit()
            .putString(PLAYER_SETTING_SUBTITLE_TRACK_NAME, preferredSubtitleTrackName)
            .putString(PLAYER_SETTING_SUBTITLE_TRACK_LANGUAGE, preferredSubtitleTrackLanguage)
            .putBoolean(PLAYER_SETTING_SUBTITLES_DISABLED, false)
            .apply()
    }

    private fun normalizeTrackPreference(value: String): String =
        value.trim().lowercase(Locale.ROOT)

    /**
     * Looks up a stored name among the enum's constants; no match throws inside runCatching and
     * yields defaultValue.
     */
    private fun <T : Enum<T>> readEnumPreference(key: String, defaultValue: T): T {
        val clazz = defaultValue.declaringJavaClass
        return runCatching {
            clazz.enumConstants!!.first {
                it!!.name == playerSettingsStorage.getString(key, defaultValue.name)
            }
        }.getOrDefault(defaultValue)
    }

    private fun <T : Enum<T>> saveSubtitleStyleEnum(key: String, value: T) {
        playerSettingsStorage.edit().putString(key, value.name).apply()
    }

    /**
     * Formats the current video and audio formats for the technical panel, with "—" for unknown
     * values. Example: 23.976 fps shows "24 FPS", and 4_500_000 bit/s shows "4.5 Mb/s".
     */
    private fun updateTechnicalInfo() {
        val videoFormat: Format? = player.videoFormat
        val audioFormat: Format? = player.audioFormat

        val resolution = if (videoFormat != null && videoFormat.width > 0 && videoFormat.height > 0) {
            "${videoFormat.width} × ${videoFormat.height}"
        } else "—"
        val frameRate = videoFormat?.frameRate?.takeIf { it > 0f }?.let { "${it.roundToInt()} FPS" } ?: "—"
        val bitrate = videoFormat?.bitrate?.takeIf { it > 0 }?.let { String.format(Locale.US, "%.1f Mb/s", it / 1_000_000f) } ?: "—"
        val audioChannels = audioFormat?.channelCount?.takeIf { it > 0 }?.let { "$it canaux" } ?: "—"

        _uiState.update {
            it.copy(
                technicalInfo = SeriesTechnicalInfo(
                    resolution = resolution,
                    videoCodec = codecLabel(videoFormat?.sampleMimeType),
                    audioCodec = codecLabel(audioFormat?.sampleMimeType),
                    frameRate = frameRate,
                    bitrate = bitrate,
                    audioChannels = audioChannels
                )
            )
        }
    }

    /**
     * Takes the part after "/", turns dashes into spaces and upper-cases it: "video/avc" gives
     * "AVC", and "audio/mp4a-latm" gives "MP4A LATM".
     */
    private fun codecLabel(mimeType: String?): String =
        mimeType?.substringAfter('/')?.replace('-', ' ')?.uppercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: "—"

    /**
     * Player duration when known, otherwise the last duration stored in state (0 if never known).
     */
    private fun effectiveDuration(): Long = player.duration.takeIf { it > 0L } ?: _uiState.value.durationMs

    /**
     * A blank key disables resume: 0 is returned, and saves and clears do nothing.
     */
    private fun loadResumePosition(): Long =
        if (playbackKey.isBlank()) 0L else resumeStorage.getLong(playbackKey, 0L).coerceAtLeast(0L)

    /**
     * Positions under 30 s are not stored and leave any earlier value in place. Positions within
     * 120 s of a known end clear the stored value. Example: with a duration of 2_400_000 ms,
     * 2_300_000 clears and 1_000_000 is stored.
     */
    private fun saveResumePosition(positionMs: Long, durationMs: Long) {
        if (playbackKey.isBlank()) return
        if (positionMs < MIN_RESUME_POSITION_MS || (durationMs > 0L && positionMs >= durationMs - FINISHED_MARGIN_MS)) {
            if (durationMs > 0L && positionMs >= durationMs - FINISHED_MARGIN_MS) clearResumePosition()
            return
        }
        resumeStorage.edit().putLong(playbackKey, positionMs).apply()
    }

    private fun clearResumePosition() {
        if (playbackKey.isBlank()) return
        resumeStorage.edit().remove(playbackKey).apply()
    }

    /**
     * Chooses the message by substrings of the error code name: network connection or
     * unavailability, bad HTTP status, or a generic message.
     */
    private fun buildErrorMessage(error: PlaybackException): String {
        val errorCode = error.errorCodeName.uppercase(Locale.ROOT)
        return when {
            "NETWORK_CONNECTION" in errorCode || "NETWORK_UNAVAILABLE" in errorCode ->
                "Connexion réseau indisponible.\nVérifiez votre connexion puis réessayez."
            "BAD_HTTP_STATUS" in errorCode -> "Ce contenu est momentanément indisponible.\nVeuillez réessayer plus tard."
            else -> "Lecture impossible.\nVeuillez réessayer."
        }
    }

    companion object {
        private const val DEFAULT_AUDIO_LANGUAGE = "fr"
        private const val DEFAULT_SUBTITLE_LANGUAGE = "fr"
        /**
         * Shortest saved position that triggers the resume prompt, and the shortest one that is
         * stored.
         */
        private const val MIN_RESUME_POSITION_MS = 30_000L
        /**
         * Positions this close to the end count as finished and clear the saved point.
         */
        private const val FINISHED_MARGIN_MS = 120_000L
        private const val AUTO_SAVE_INTERVAL_MS = 10_000L
        private const val CONTROLS_AUTO_HIDE_MS = 5_000L
        private const val MIN_PLAYBACK_SPEED = 0.5f
        private const val MAX_PLAYBACK_SPEED = 2.0f
        private const val DEFAULT_PLAYBACK_SPEED = 1.0f
        private const val RESUME_STORAGE_NAME = "df_series_playback_positions"
        private const val PLAYER_SETTINGS_STORAGE_NAME = "df_vod_player_preferences"
        private const val PLAYER_SETTING_PLAYBACK_SPEED = "playback_speed"
        private const val PLAYER_SETTING_ASPECT_RATIO = "aspect_ratio"
        private const val PLAYER_SETTING_AUDIO_TRACK_NAME = "audio_track_name"
        private const val PLAYER_SETTING_AUDIO_TRACK_LANGUAGE = "audio_track_language"
        private const val PLAYER_SETTING_SUBTITLE_TRACK_NAME = "subtitle_track_name"
        private const val PLAYER_SETTING_SUBTITLE_TRACK_LANGUAGE = "subtitle_track_language"
        private const val PLAYER_SETTING_SUBTITLES_DISABLED = "subtitles_disabled"
        private const val PLAYER_SETTING_SUBTITLE_TEXT_SIZE = "subtitle_text_size"
        private const val PLAYER_SETTING_SUBTITLE_TEXT_COLOR = "subtitle_text_color"
        private const val PLAYER_SETTING_SUBTITLE_BACKGROUND = "subtitle_background"
        private const val PLAYER_SETTING_SUBTITLE_EDGE = "subtitle_edge"
        private const val PLAYER_SETTING_SUBTITLE_POSITION = "subtitle_position"
        private const val PLAYER_SETTING_SUBTITLE_OFFSET = "subtitle_offset"
        private const val PLAYER_SETTING_PLAYBACK_OPTIMIZATION = "playback_optimization"
        private const val SUBTITLE_OFFSET_REFRESH_DELAY_MS = 250L
        private const val SCRUB_PREVIEW_DEBOUNCE_MS = 220L
        /**
         * Shared limit for playback-error retries and consecutive stall reloads.
         */
        private const val MAX_AUTOMATIC_RECOVERY_ATTEMPTS = 3
        private const val RECOVERY_BASE_DELAY_MS = 1_200L
        private const val STALL_MIN_PROGRESS_MS = 250L
        private const val STALL_RECOVERY_RESET_AFTER_PROGRESS_MS = 30_000L
        private const val NETWORK_CONNECT_TIMEOUT_MS = 15_000
        private const val NETWORK_READ_TIMEOUT_MS = 30_000
        private const val SERIES_MIN_BUFFER_MS = 30_000
        private const val SERIES_MAX_BUFFER_MS = 120_000
        private const val SERIES_BUFFER_FOR_PLAYBACK_MS = 3_000
        private const val SERIES_BUFFER_AFTER_REBUFFER_MS = 10_000
        private const val SERIES_USER_AGENT = "VLC/3.0.9 LibVLC/3.0.9"
    }
}
