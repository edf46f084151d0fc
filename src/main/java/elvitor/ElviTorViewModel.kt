package elvitor

import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser

const val SERIES_STALL_DETECTION_TIMEOUT_MS = 12_000L

const val SERIES_STALL_RECOVERY_COOLDOWN_MS = 10_000L

/**
 * This is true only when every guard holds: the stall lasted at least 12 s and at least 10 s have
 * passed since the last recovery.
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

private fun adjustedSubtitleOutputOptions(
    outputOptions: SubtitleParser.OutputOptions,
    subtitleOffsetUs: Long,
): SubtitleParser.OutputOptions {
    // An unset start or a zero offset returns the same options object.
    if (outputOptions.startTimeUs == C.TIME_UNSET || subtitleOffsetUs == 0L) {
        return outputOptions
    }

    // Cues are shifted by +offset afterwards, so parsing starts offset earlier, clamped at 0.
    // Start 10 s with offset 2 s parses from 8 s.
    val startTimeUs = (outputOptions.startTimeUs - subtitleOffsetUs).coerceAtLeast(0L)
    // The outputAllCues mode of the original options is kept.
    return if (outputOptions.outputAllCues) {
        SubtitleParser.OutputOptions.cuesAfterThenRemainingCuesBefore(startTimeUs)
    } else {
        SubtitleParser.OutputOptions.onlyCuesAfter(startTimeUs)
    }
}

private fun shiftSubtitleCues(
    cuesWithTiming: CuesWithTiming,
    subtitleOffsetUs: Long,
): CuesWithTiming? {
    if (subtitleOffsetUs == 0L) {
        return cuesWithTiming
    }

    // A cue without a start time is placed at the offset itself.
    if (cuesWithTiming.startTimeUs == C.TIME_UNSET) {
        return CuesWithTiming(
            cuesWithTiming.cues,
            subtitleOffsetUs,
            cuesWithTiming.durationUs,
        )
    }

    val startTimeUs = cuesWithTiming.startTimeUs + subtitleOffsetUs
    val durationUs = cuesWithTiming.durationUs
    // A cue that ends at or before zero after shifting is dropped. For example, start -3 s with
    // duration 2 s.
    if (startTimeUs < 0L && durationUs != C.TIME_UNSET && startTimeUs + durationUs <= 0L) {
        return null
    }

    val shiftedStartTimeUs = startTimeUs.coerceAtLeast(0L)
    val shiftedDurationUs =
        when {
            // A cue that straddles zero keeps only its visible part. Start -1 s with duration 3 s
            // becomes 0 s to 2 s.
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
