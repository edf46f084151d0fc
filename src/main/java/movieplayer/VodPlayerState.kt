/*
 * Holds one immutable snapshot of the playback screen, which VodPlayerViewModel publishes through
 * a StateFlow and changes only by copy, so each update swaps in a whole new value. The defaults
 * describe a freshly opened screen: buffering, not ready, controls shown, no panel, normal speed.
 * A small helper cycles the picture mode for the format button.
 */
package movieplayer

/**
 * Cycles FIT → ZOOM → FILL → FIT, an order that differs from the enum declaration.
 */
fun VodAspectRatioMode.nextFromFormatButton() = when (this) {
    VodAspectRatioMode.FIT -> VodAspectRatioMode.ZOOM
    VodAspectRatioMode.ZOOM -> VodAspectRatioMode.FILL
    VodAspectRatioMode.FILL -> VodAspectRatioMode.FIT
}

data class VodPlayerState(
    val title: String = "",
    val isReady: Boolean = false,
    val isBuffering: Boolean = true,
    val isPlaying: Boolean = false,

    // Overlay management
    val controlsVisible: Boolean = true,

    // Lock mechanism
    val isLocked: Boolean = false,

    // Timeline
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPercentage: Int = 0,

    // Playback preferences
    val playbackSpeed: Float = 1f,
    val aspectRatioMode: VodAspectRatioMode = VodAspectRatioMode.FIT,

    // Panel management
    val activePanel: VodPlayerPanel = VodPlayerPanel.NONE,

    // Tracks
    val audioTracks: List<VodTrackInfo> = emptyList(),
    val subtitleTracks: List<VodTrackInfo> = emptyList(),
    val selectedAudioTrackId: String? = null,
    val selectedSubtitleTrackId: String? = null,

    // Subtitle settings
    val subtitlesDisabled: Boolean = false,
    val subtitleOffset: VodSubtitleOffset = VodSubtitleOffset.SYNCHRONIZED,

    // Error handling
    val errorMessage: String? = null,
    val recoveryAttempt: Int = 0,
    val isRecovering: Boolean = false,

    // Playback optimization
    val playbackOptimizationEnabled: Boolean = true,

    // Seek feedback
    val seekFeedbackMs: Long? = null,

    // Resume
    val resumePositionMs: Long = 0L,
    val showResumeBanner: Boolean = false,
    val showResumeChoice: Boolean = false,

    // Sleep timer
    val sleepTimerOption: VodSleepTimerOption = VodSleepTimerOption.OFF,
    val sleepTimerRemainingMs: Long = 0L,
    val sleepTimerFinished: Boolean = false,

    val technicalInfo: VodTechnicalInfo = VodTechnicalInfo()
) {
    /**
     * Fraction from 0 to 1 for the seek bar, 0 while the duration is unknown. Example: 30 min into
     * a 2 h film gives 1_800_000 / 7_200_000 = 0.25; a position past the end clamps to 1.
     */
    val progress: Float get() = if (durationMs > 0) (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
