package movieplayer

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser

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
    // An unset start or a zero offset returns the same options object.
    if (outputOptions.startTimeUs == C.TIME_UNSET || subtitleOffsetUs == 0L) {
        return outputOptions
    }

    // Parsing starts earlier by the offset, so cues shifted into view are still produced. For
    // example, a 10 s start with a +2 s offset parses from 8 s, never below 0.
    val startTimeUs = (outputOptions.startTimeUs - subtitleOffsetUs).coerceAtLeast(0L)
    // This keeps the caller's choice of whether earlier cues are also output.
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
    if (subtitleOffsetUs == 0L) return cuesWithTiming
    // With no start time, the offset itself becomes the start.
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

    // A cue that ends at or before 0 after shifting is dropped. For example, start 1 s, duration 2
    // s and offset −5 s ends at −2 s.
    if (
        shiftedStartTimeUs < 0L &&
        originalDurationUs != C.TIME_UNSET &&
        shiftedStartTimeUs + originalDurationUs <= 0L
    ) {
        return null
    }

    val startTimeUs = shiftedStartTimeUs.coerceAtLeast(0L)
    // A cue that only partly falls before 0 is trimmed. For example, start 4 s, duration 2 s and
    // offset −5 s becomes start 0 with duration 1 s.
    val durationUs = if (shiftedStartTimeUs < 0L && originalDurationUs != C.TIME_UNSET) {
        (shiftedStartTimeUs + originalDurationUs).coerceAtLeast(0L)
    } else {
        originalDurationUs
    }

    return CuesWithTiming(cuesWithTiming.cues, startTimeUs, durationUs)
}

/**
 * Recovery needs every condition: 12 s without progress and at least 10 s since the last recovery.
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
