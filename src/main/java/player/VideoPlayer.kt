/*
 * Plays one live stream in Compose and keeps it running on an ExoPlayer that is either shared in
 * or built here. A set of remembered states is handed to VideoPlayerListener, which shares them
 * with two effects. One effect loads the stream, and reloads it with a growing delay each time
 * retryRequestVersion changes. The other polls every second and prepares the stream again after a
 * long buffering stall. videoLayout sizes the SurfaceView from the latest video size, and the
 * overlay shows a spinner and a status or error text.
 */
package player

import android.os.SystemClock
import android.view.SurfaceView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.miberix.miberix.DomLiveTvFormat
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Three automatic reconnections before the error is shown (VideoPlayerListener).
private const val LIVE_MAX_AUTOMATIC_RETRY_COUNT = 3

// A stream that stays buffering this long while it should play is prepared again.
private const val LIVE_STALL_DETECTION_TIMEOUT_MS = 12_000L

// Minimum interval between two stall recoveries of the same stream.
private const val LIVE_STALL_RECOVERY_COOLDOWN_MS = 10_000L

/**
 * Plays streamUrl on sharedPlayer (or on a player of its own when none is shared) into a surface
 * laid out by format: FIT keeps the picture inside, FILL stretches it, ZOOM fills and crops.
 * Failures are retried by VideoPlayerListener; a long stall prepares the stream again.
 */
@Composable
fun VideoPlayer(
    streamUrl: String,
    sharedPlayer: ExoPlayer?,
    format: DomLiveTvFormat,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The key is sharedPlayer, so a private player is built only when none is shared, and it is
    // rebuilt only when the shared one changes.
    val exoPlayer = remember(sharedPlayer) { sharedPlayer ?: ExoPlayer.Builder(context).build() }
    val hasError = remember { mutableStateOf(false) }
    val isRetryPending = remember { mutableStateOf(false) }
    val automaticRetryAttempt = remember { mutableStateOf(0) }
    val stallRecoveryAttempt = remember { mutableStateOf(0) }
    val lastStallRecoveryAtRealtimeMs = remember { mutableStateOf(0L) }
    val isBuffering = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val streamHealthStatus = remember { mutableStateOf("") }
    val isPlaying = remember { mutableStateOf(false) }
    // A bump of this counter restarts the loading effect below, because its value is one of that
    // effect's keys.
    val retryRequestVersion = remember { mutableStateOf(0) }
    // The listener is created once per player, so it reads the URL through this holder to see the
    // current stream rather than the one it started with.
    val latestStreamUrl = rememberUpdatedState(streamUrl)
    // This starts from the player's current size, so a shared player that is already playing is
    // laid out right away.
    val videoSize = remember { mutableStateOf(exoPlayer.videoSize) }

    // The effect is keyed on the player, so a new player gets a new listener and the old one is
    // disposed with the old player.
    DisposableEffect(exoPlayer) {
        val listener = VideoPlayerListener(
            hasError, isRetryPending, automaticRetryAttempt, stallRecoveryAttempt,
            lastStallRecoveryAtRealtimeMs, isBuffering, errorMessage, streamHealthStatus, isPlaying,
            exoPlayer, LIVE_MAX_AUTOMATIC_RETRY_COUNT, latestStreamUrl, retryRequestVersion
        )
        exoPlayer.addListener(listener)
        // The returned object is this effect's DisposableEffectResult; the shared player is passed
        // along with the listener.
        ExoPlayerDisposable(exoPlayer, listener, sharedPlayer)
    }
    // A separate listener only mirrors size changes into videoSize, which the surface modifier
    // reads at each recomposition.
    DisposableEffect(exoPlayer) {
        val sizeListener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                videoSize.value = size
            }
        }
        exoPlayer.addListener(sizeListener)
        onDispose { exoPlayer.removeListener(sizeListener) }
    }

    // A new stream starts afresh; a retry (retryRequestVersion) waits 1 s, 2 s, 4 s first. The
    // player already holding this stream and playing is left alone, so moving between the preview
    // and full screen does not restart it.
    LaunchedEffect(exoPlayer, streamUrl, retryRequestVersion.value) {
        // A blank URL loads nothing and leaves the player as it is.
        if (streamUrl.isBlank()) return@LaunchedEffect
        val currentUrl = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString()
        // A different stream clears every retry and stall counter, so it starts with no backoff
        // and no cooldown.
        if (currentUrl != streamUrl) {
            isRetryPending.value = false
            automaticRetryAttempt.value = 0
            stallRecoveryAttempt.value = 0
            lastStallRecoveryAtRealtimeMs.value = 0L
        } else if (isRetryPending.value) {
            // The backoff is 1000 ms shifted by attempt-1, clamped to 0..4: attempt 1 gives 1 s
            // and attempt 3 gives 4 s, attempt 0 also gives 1 s, and attempt 6 or more gives at
            // most 16 s.
            delay(1000L shl (automaticRetryAttempt.value - 1).coerceIn(0, 4))
        } else if (exoPlayer.playerError == null &&
            exoPlayer.playbackState != Player.STATE_IDLE && exoPlayer.playbackState != Player.STATE_ENDED
        ) {
            // The same URL with no error and a live state only resumes, with no reload.
            exoPlayer.playWhenReady = true
            return@LaunchedEffect
        }
        // This point is reached for a new URL, after a pending retry's delay, or when the player
        // has an error or is idle or ended.
        exoPlayer.setMediaItem(MediaItem.fromUri(streamUrl))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    // Stall watch: counts how long the wanted playback stays buffering.
    LaunchedEffect(exoPlayer, streamUrl) {
        // Zero means "not stalled right now", and the variable is restarted whenever the player
        // leaves the wanted buffering state.
        var bufferingSinceMs = 0L
        while (true) {
            delay(1_000L)
            val now = SystemClock.elapsedRealtime()
            // While a retry is pending the stall watch stays out, so it does not prepare the
            // stream over a scheduled retry.
            val stalled = exoPlayer.playWhenReady && exoPlayer.playbackState == Player.STATE_BUFFERING && !isRetryPending.value
            if (!stalled) {
                bufferingSinceMs = 0L
                continue
            }
            if (bufferingSinceMs == 0L) bufferingSinceMs = now
            val sinceLastRecoveryMs = now - lastStallRecoveryAtRealtimeMs.value
            // For example, buffering that starts at 100 000 ms triggers at the tick near 112 000
            // ms. If the last recovery was at 105 000 ms, it waits until 115 000 ms; zero means no
            // recovery yet.
            if (now - bufferingSinceMs >= LIVE_STALL_DETECTION_TIMEOUT_MS &&
                (lastStallRecoveryAtRealtimeMs.value == 0L || sinceLastRecoveryMs >= LIVE_STALL_RECOVERY_COOLDOWN_MS)
            ) {
                stallRecoveryAttempt.value += 1
                lastStallRecoveryAtRealtimeMs.value = now
                bufferingSinceMs = 0L
                streamHealthStatus.value = "Reprise du flux..."
                // The player jumps to the default position (for a live window, its live edge)
                // before preparing again.
                exoPlayer.seekToDefaultPosition()
                exoPlayer.prepare()
            }
        }
    }

    // clipToBounds crops the part of a ZOOM surface that is larger than the box.
    Box(modifier.background(Color.Black).clipToBounds(), contentAlignment = Alignment.Center) {
        // The key ties the SurfaceView to one player: a new player builds a new view, and
        // onRelease detaches the old one.
        key(exoPlayer) {
            AndroidView(
                factory = { viewContext -> SurfaceView(viewContext).also(exoPlayer::setVideoSurfaceView) },
                onRelease = { view -> exoPlayer.clearVideoSurfaceView(view) },
                modifier = Modifier.videoLayout(videoSize.value, format),
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (isBuffering.value) {
                CircularProgressIndicator(Modifier.size(28.dp), color = Color.White, strokeWidth = 2.dp)
            }
            // The error text wins over the health status, and either one shows only while in error
            // or buffering.
            val message = if (hasError.value) errorMessage.value else streamHealthStatus.value
            if (message.isNotBlank() && (hasError.value || isBuffering.value)) {
                Text(
                    message,
                    Modifier.padding(top = 6.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Sizes the surface inside the available box: FIT keeps the picture inside (bars), ZOOM covers the
 * box (cropped by clipToBounds), FILL takes the whole box. Before the video size is known the
 * surface takes the whole box.
 */
private fun Modifier.videoLayout(videoSize: VideoSize, format: DomLiveTvFormat): Modifier = layout { measurable, constraints ->
    val boxWidth = constraints.maxWidth
    val boxHeight = constraints.maxHeight
    // The aspect includes the pixel ratio: 1920x1080 with square pixels gives about 1.778, and a
    // zero dimension gives 0.
    val aspect = if (videoSize.width > 0 && videoSize.height > 0) {
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    } else {
        0f
    }
    // FILL, or a size that is not known yet, measures the surface to the whole box.
    val (width, height) = if (aspect <= 0f || format == DomLiveTvFormat.FILL) {
        boxWidth to boxHeight
    } else {
        // In a 1000x1000 box with aspect 1.778, boxWidth/aspect is 562.5. FIT takes the min and
        // gives 1000x563, while ZOOM takes the max and gives 1778x1000.
        val scale = if (format == DomLiveTvFormat.ZOOM) {
            max(boxWidth / aspect, boxHeight.toFloat())
        } else {
            min(boxWidth / aspect, boxHeight.toFloat())
        }
        (scale * aspect).roundToInt() to scale.roundToInt()
    }
    // Fixed constraints force the computed size even when it is larger than the box.
    val placeable = measurable.measure(androidx.compose.ui.unit.Constraints.fixed(width, height))
    layout(boxWidth, boxHeight) {
        // Centering can give a negative offset: a ZOOM width of 1778 in a box of 1000 is placed at
        // -389 and clipped on both sides.
        placeable.place((boxWidth - width) / 2, (boxHeight - height) / 2)
    }
}
