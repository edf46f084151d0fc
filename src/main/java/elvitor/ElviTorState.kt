/*
 * Holds one immutable snapshot of the player screen, which the view model replaces with copy on
 * each change, so the UI always reads one consistent value. The defaults describe a video that has
 * not loaded yet: buffering, controls shown, no panel open, speed 1, FIT, synchronized subtitles
 * and optimization on. All positions and durations are in milliseconds.
 */
package elvitor

/**
 * Cycles FIT to ZOOM to FILL and back to FIT, moving one step per call.
 */
fun SeriesAspectRatioMode.nextFromFormatButton(): SeriesAspectRatioMode {
    return when (this) {
        SeriesAspectRatioMode.FIT -> SeriesAspectRatioMode.ZOOM
        SeriesAspectRatioMode.ZOOM -> SeriesAspectRatioMode.FILL
        SeriesAspectRatioMode.FILL -> SeriesAspectRatioMode.FIT
    }
}

data class ElviTorState(
    val title: String = "",
    val isReady: Boolean = false,
    val isBuffering: Boolean = true,
    val isPlaying: Boolean = false,
    val isPlaybackEnded: Boolean = false,
    val controlsVisible: Boolean = true,
    val isLocked: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPercentage: Int = 0,
    val playbackSpeed: Float = 1f,
    val aspectRatioMode: SeriesAspectRatioMode = SeriesAspectRatioMode.FIT,
    val activePanel: ElviTorPanel = ElviTorPanel.NONE,
    val audioTracks: List<SeriesTrackInfo> = emptyList(),
    val subtitleTracks: List<SeriesTrackInfo> = emptyList(),
    val selectedAudioTrackId: String? = null,
    val selectedSubtitleTrackId: String? = null,
    val subtitlesDisabled: Boolean = false,
    val subtitleOffset: SeriesSubtitleOffset = SeriesSubtitleOffset.SYNCHRONIZED,
    val errorMessage: String? = null,
    val recoveryAttempt: Int = 0,
    val isRecovering: Boolean = false,
    val playbackOptimizationEnabled: Boolean = true,
    val seekFeedbackMs: Long? = null,
    val resumePositionMs: Long = 0L,
    val showResumeBanner: Boolean = false,
    val showResumeChoice: Boolean = false,
    val sleepTimerOption: SeriesSleepTimerOption = SeriesSleepTimerOption.OFF,
    val sleepTimerRemainingMs: Long = 0L,
    val sleepTimerFinished: Boolean = false,
    val technicalInfo: SeriesTechnicalInfo = SeriesTechnicalInfo()
) {
    /**
     * Fraction played, clamped to 0..1, and 0 while the duration is unknown. For example, 30_000
     * of 120_000 ms gives 0.25, and a position past the end gives 1.
     */
    val progress: Float
        get() = if (durationMs > 0L) {
            (currentPositionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }
}
