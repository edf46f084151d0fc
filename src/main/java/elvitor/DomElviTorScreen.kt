/*
 * Composes the episode player around one ElviTorViewModel. The screen collects the model's uiState
 * and subtitle style flows and keeps trick play, scrub, exit hint and overflow state locally,
 * passing it down to the overlay composables. Every remote key first reaches the root box's
 * onPreviewKeyEvent, which sends it to trick play, to Back handling, to the lock or to seeking, or
 * lets it fall through to the focused control. Trick play pauses and mutes the main player and
 * moves a scrub position that feeds the view model's preview; restoreNormalPlayback is the path
 * back to normal playback. The side panel moves focus row by row through a list of requesters, and
 * requestPanelItemFocus maps focus indexes onto list items.
 */
package elvitor

import android.view.SurfaceView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.ceil

import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.DomVodTextKey
import com.miberix.miberix.LocalDomLanguageController
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerLabel
import com.miberix.miberix.domPlayerText
import com.miberix.miberix.domVodFailure
import com.miberix.miberix.domVodText
import com.miberix.miberix.domVodValue
import com.miberix.miberix.localizedPresentation
import com.miberix.miberix.ui.theme.AccentGold
import com.miberix.miberix.ui.theme.PlayerGoldBright
import player.PauseVideoPlaybackWhenBackgrounded

// Speeds offered by the speed panel, the stored speed being clamped to 0.5–2.0 by the view model.
private val SERIES_PLAYER_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
// Subtitle style rows that follow the tracks in the subtitle panel: size, colour, background,
// edge and position. The sync header item and the offset row come after them.
private const val SUBTITLE_STYLE_ROW_COUNT = 5
/**
 * One Left/Right press while the controls are hidden, the ±10 s buttons and each seek bar step all
 * move by 10 000 ms.
 */
private const val SEEK_STEP_MS = 10_000L
/**
 * A second Back within 2 500 ms of the first, while the hint is still visible, leaves the player.
 */
private const val EXIT_CONFIRMATION_WINDOW_MS = 2_500L
/**
 * The up-next card shows while the remaining time is between 1 ms and these 30 000 ms.
 */
private const val UP_NEXT_WINDOW_MS = 30_000L
/**
 * Trick play advances every 250 ms. At rate 4 a tick moves 4 × 250 = 1 000 ms, so the scrub
 * position runs at four times real time.
 */
private const val TRICK_PLAY_TICK_MS = 250L
// Trick play levels: each press of the same direction goes one level up, back to 1 after the last.
private val TRICK_PLAY_RATES = listOf(4f, 8f, 16f, 32f)

/**
 * The series (episode) player. It owns one ElviTorViewModel per videoUrl and playbackKey, resumes
 * the episode at its saved position on request, and offers the side panel options: audio and
 * subtitle tracks, subtitle style and offset, speed, aspect ratio, anti-stall optimization, lock,
 * sleep timer and stream information. onPreviousEpisode and onNextEpisode are null when the
 * playback queue has no such episode. onBack leaves the player.
 */
@Composable
fun DomElviTorScreen(
    videoUrl: String,
    title: String,
    playbackKey: String,
    onBack: () -> Unit,
    pauseInfo: SeriesPauseInfo = SeriesPauseInfo(),
    nextEpisodeTitle: String? = null,
    nextEpisodeImageUrl: String = "",
    onPreviousEpisode: (() -> Unit)? = null,
    onNextEpisode: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    onFavoriteToggle: () -> Unit = {}
) {
    val context = LocalContext.current
    val view = LocalView.current
    // A new view model is created whenever videoUrl or playbackKey changes; any other
    // recomposition keeps the same one.
    val playerViewModel = remember(videoUrl, playbackKey) {
        ElviTorViewModel(context, videoUrl, playbackKey, onPlaybackConfirmed = {})
    }
    val uiState by playerViewModel.uiState.collectAsState()
    val subtitleStyle by playerViewModel.subtitleStyleSettings.collectAsState()
    // onBack is read through this state, so effects and callbacks created earlier still call the
    // newest lambda.
    val latestOnBack by rememberUpdatedState(onBack)

    // The trick play level. 0 means off, and 1 to 4 select TRICK_PLAY_RATES at index level − 1.
    val trickPlaySpeed = remember { mutableIntStateOf(0) }
    val trickPlayShowsControls = remember { mutableStateOf(false) }
    // −1 for rewind, 1 for fast forward, and 0 while trick play is off.
    val trickPlayDirection = remember { mutableIntStateOf(0) }
    val trickPlayRate = remember { mutableFloatStateOf(1f) }
    // −1 means no scrub is in progress. Any value of 0 or more is the preview position in
    // milliseconds, shared by trick play and the seek bar.
    val scrubPositionMs = remember { mutableStateOf(-1L) }
    // The speed and volume at the moment trick play began, put back by restoreNormalPlayback. The
    // volume is null while no trick play is holding one.
    val trickPlaySavedPlaybackSpeed = remember { mutableStateOf(1f) }
    val trickPlaySavedVolume = remember { mutableStateOf<Float?>(null) }
    var exitHintVisible by remember { mutableStateOf(false) }
    // Incremented on each first Back press, so the effect keyed on it restarts every time. The
    // value 0 means no request has been made yet.
    var exitHintRequest by remember { mutableIntStateOf(0) }
    val overflowExpanded = remember { mutableStateOf(false) }
    // The latest cues from the player listener, drawn by SubtitleOverlay.
    val cues = remember { mutableStateOf<List<Cue>>(emptyList()) }
    // Updated by the player listener. VideoSize.UNKNOWN has no positive width or height, so
    // VideoSurface treats it as 16:9.
    var videoSize by remember { mutableStateOf(VideoSize.UNKNOWN) }

    // One requester for each place the screen moves focus to explicitly: the controls, the seek
    // bar, the overlays, the unlock button and the root.
    val playFocusRequester = remember { FocusRequester() }
    val favoriteFocusRequester = remember { FocusRequester() }
    val seekBarFocusRequester = remember { FocusRequester() }
    val resumeFocusRequester = remember { FocusRequester() }
    val endFocusRequester = remember { FocusRequester() }
    val unlockFocusRequester = remember { FocusRequester() }
    val rootFocusRequester = remember { FocusRequester() }

    // prepare runs once for each view model, with the title as it was at that moment.
    LaunchedEffect(playerViewModel) {
        playerViewModel.prepare(title)
    }

    DisposableEffect(playerViewModel) {
        // keepScreenOn is saved before it is forced on, and the saved value goes to the disposal
        // result built below.
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        // The listener writes into Compose state, so new cues and a new video size recompose the
        // subtitle overlay and the surface.
        val listener = object : Player.Listener {
            override fun onCues(cueGroup: CueGroup) {
                cues.value = cueGroup.cues
            }

            override fun onVideoSizeChanged(size: VideoSize) {
                videoSize = size
            }
        }
        playerViewModel.player.addListener(listener)
        // Receives the saved keepScreenOn value and all trick play state. Its return value becomes
        // this effect's disposal result.
        TrickPlayDisposeEffect(
            view = view,
            previousKeepScreenOn = previousKeepScreenOn,
            playerViewModel = playerViewModel,
            trickPlaySpeed = trickPlaySpeed,
            trickPlayShowsControls = trickPlayShowsControls,
            trickPlayDirection = trickPlayDirection,
            trickPlayRate = trickPlayRate,
            scrubPositionMs = scrubPositionMs,
            trickPlaySavedPlaybackSpeed = trickPlaySavedPlaybackSpeed,
            trickPlaySavedVolume = trickPlaySavedVolume
        )
    }

    // Given the player and whether trick play is running. Its onStopTrickPlay callback ends trick
    // play with the volume restored and playback left paused, and its onSaveProgress callback
    // saves progress through the view model.
    PauseVideoPlaybackWhenBackgrounded(
        player = playerViewModel.player,
        trickPlayActive = trickPlaySpeed.intValue > 0,
        onStopTrickPlay = {
            restoreNormalPlayback(
                playerViewModel, trickPlaySpeed, trickPlayShowsControls, trickPlayDirection, trickPlayRate,
                scrubPositionMs, trickPlaySavedPlaybackSpeed, trickPlaySavedVolume,
                restoreVolume = true,
                playAfterRestore = false
            )
        },
        onSaveProgress = playerViewModel::saveProgressNow
    )

    // Trick play moves the scrub position at the chosen rate while the main player waits paused;
    // the preview player shows where it is.
    LaunchedEffect(trickPlaySpeed.intValue, trickPlayDirection.intValue) {
        // Keyed on level and direction, so each trick play press restarts the loop, and level 0
        // starts nothing. The rate is read fresh on every tick.
        if (trickPlaySpeed.intValue <= 0) return@LaunchedEffect
        while (trickPlaySpeed.intValue > 0) {
            delay(TRICK_PLAY_TICK_MS)
            // The duration is read from the view model's current state on each tick, so the loop
            // sees a late duration without restarting.
            val durationMs = playerViewModel.uiState.value.durationMs
            // Example: rewinding at level 2 (rate 8) gives −1 × 8 × 250 = −2 000 ms per tick.
            val step = (trickPlayDirection.intValue * trickPlayRate.floatValue * TRICK_PLAY_TICK_MS).toLong()
            // Clamped to 0..duration when the duration is known. With a duration of 0 only the
            // lower bound applies.
            val next = (scrubPositionMs.value + step).let { if (durationMs > 0L) it.coerceIn(0L, durationMs) else it.coerceAtLeast(0L) }
            scrubPositionMs.value = next
            playerViewModel.updateScrubPreview(next)
        }
    }

    // The sleep timer stops the episode and leaves the player.
    LaunchedEffect(uiState.sleepTimerFinished) {
        // The finished flag is consumed before leaving, so it does not stay set on the view model.
        if (uiState.sleepTimerFinished) {
            playerViewModel.consumeSleepTimerFinished()
            latestOnBack()
        }
    }

    // The first composition runs this with 0 and returns at once, so the hint does not appear on
    // entry.
    LaunchedEffect(exitHintRequest) {
        if (exitHintRequest == 0) return@LaunchedEffect
        exitHintVisible = true
        delay(EXIT_CONFIRMATION_WINDOW_MS)
        exitHintVisible = false
    }

    // Focus follows what is on screen: the resume prompt, the end card, the unlock button or the
    // play control; with nothing shown the root keeps focus for the remote keys.
    LaunchedEffect(uiState.showResumeChoice, uiState.isPlaybackEnded, uiState.isLocked, uiState.controlsVisible, uiState.activePanel) {
        // Waits one frame so the composables that hold these requesters are composed and attached.
        // runCatching absorbs the exception requestFocus throws when a requester is not attached.
        withFrameNanos { }
        runCatching {
            when {
                uiState.showResumeChoice -> resumeFocusRequester.requestFocus()
                uiState.isPlaybackEnded -> endFocusRequester.requestFocus()
                // An open panel focuses its own rows from its own effect, so nothing is requested
                // here.
                uiState.activePanel != ElviTorPanel.NONE -> Unit
                uiState.isLocked && uiState.controlsVisible -> unlockFocusRequester.requestFocus()
                uiState.controlsVisible -> playFocusRequester.requestFocus()
                else -> rootFocusRequester.requestFocus()
            }
        }
    }

    // Called on every change of the overflow flag, open or closed.
    LaunchedEffect(overflowExpanded.value) {
        focusFavoriteWhenOverflowExpanded(favoriteFocusRequester, overflowExpanded)
    }

    // direction is 1 for fast forward and −1 for rewind.
    fun startTrickPlay(direction: Int) {
        val player = playerViewModel.player
        // First press: speed and volume are saved, the player is muted and paused, and the scrub
        // preview starts at the current position, with a negative position taken as 0.
        if (trickPlaySpeed.intValue == 0) {
            trickPlaySavedPlaybackSpeed.value = player.playbackParameters.speed
            trickPlaySavedVolume.value = player.volume
            player.volume = 0f
            player.pause()
            scrubPositionMs.value = player.currentPosition.coerceAtLeast(0L)
            playerViewModel.beginScrubPreview(scrubPositionMs.value)
            trickPlaySpeed.intValue = 1
        } else if (trickPlayDirection.intValue == direction) {
            trickPlaySpeed.intValue = trickPlaySpeed.intValue % TRICK_PLAY_RATES.size + 1
        } else {
            // The opposite direction restarts at level 1 (rate 4), now going the new way.
            trickPlaySpeed.intValue = 1
        }
        trickPlayDirection.intValue = direction
        // Levels 1 to 4 map to rates 4, 8, 16 and 32.
        trickPlayRate.floatValue = TRICK_PLAY_RATES[trickPlaySpeed.intValue - 1]
        trickPlayShowsControls.value = true
        // The controls are shown so the seek bar can display the scrub time and the ◀◀/▶▶ rate
        // label.
        playerViewModel.showControls()
    }

    fun commitTrickPlay(play: Boolean) {
        // The volume is always restored here. play decides whether the player seeks to the scrub
        // position and resumes.
        restoreNormalPlayback(
            playerViewModel, trickPlaySpeed, trickPlayShowsControls, trickPlayDirection, trickPlayRate,
            scrubPositionMs, trickPlaySavedPlaybackSpeed, trickPlaySavedVolume,
            restoreVolume = true,
            playAfterRestore = play
        )
    }

    // Each Back press does exactly one thing, in this order: end trick play, cancel a seek bar
    // scrub, leave from the resume, end or error overlays, close a panel, show the locked
    // controls, collapse the overflow, hide the controls, and finally the two-press exit.
    fun handleBack() {
        when {
            trickPlaySpeed.intValue > 0 -> {
                // Leaving trick play with Back keeps the position it started from.
                scrubPositionMs.value = -1L
                commitTrickPlay(play = true)
            }
            // A scrub from the seek bar outside trick play is cancelled without seeking.
            scrubPositionMs.value >= 0L -> {
                scrubPositionMs.value = -1L
                playerViewModel.endScrubPreview()
            }
            uiState.showResumeChoice || uiState.isPlaybackEnded || uiState.errorMessage != null -> latestOnBack()
            uiState.activePanel != ElviTorPanel.NONE -> playerViewModel.closePanel()
            // While locked, Back only brings up the controls with the unlock button and closes
            // nothing.
            uiState.isLocked -> playerViewModel.showControls()
            overflowExpanded.value -> overflowExpanded.value = false
            uiState.controlsVisible -> playerViewModel.hideControls()
            // A press while the hint is still visible leaves the player; otherwise a new hint
            // window starts.
            exitHintVisible -> latestOnBack()
            else -> exitHintRequest++
        }
    }

    // The player keeps the focus while it is open: the screen under it stays composed but out of
    // reach.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusProperties { onExit = { cancelFocusChange() } }
            .focusGroup()
    ) {
    // The root box takes focus when nothing else should, and it previews every key coming from its
    // focused descendants.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(rootFocusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) {
                    // Of the non-key-down events, only Back and Escape are consumed, so their
                    // release goes no further; all other key-ups pass on.
                    return@onPreviewKeyEvent event.key == Key.Back || event.key == Key.Escape
                }
                when (event.key) {
                    Key.Back, Key.Escape -> {
                        handleBack()
                        true
                    }
                    Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                        // During trick play, Play/Pause commits trick play and plays from the
                        // scrub position instead of toggling.
                        if (trickPlaySpeed.intValue > 0) commitTrickPlay(play = true) else playerViewModel.togglePlayPause()
                        true
                    }
                    Key.MediaFastForward -> {
                        // Ignored while locked or while the resume prompt shows, but still
                        // consumed.
                        if (!uiState.isLocked && !uiState.showResumeChoice) startTrickPlay(1)
                        true
                    }
                    Key.MediaRewind -> {
                        if (!uiState.isLocked && !uiState.showResumeChoice) startTrickPlay(-1)
                        true
                    }
                    Key.MediaNext -> {
                        // With no next episode the callback is null, and the key is consumed with
                        // no effect.
                        if (!uiState.isLocked) onNextEpisode?.invoke()
                        true
                    }
                    Key.MediaPrevious -> {
                        if (!uiState.isLocked) onPreviousEpisode?.invoke()
                        true
                    }
                    else -> when {
                        // The resume prompt and the end card handle their own keys, so keys pass
                        // to them unconsumed.
                        uiState.showResumeChoice || uiState.isPlaybackEnded -> false
                        trickPlaySpeed.intValue > 0 -> {
                            // During trick play only OK commits, and every other key is swallowed
                            // so focus does not move.
                            if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
                                commitTrickPlay(play = true)
                            }
                            true
                        }
                        uiState.isLocked -> {
                            // While locked only OK reaches the unlock button, and only once the
                            // controls show it.
                            if (!uiState.controlsVisible) {
                                playerViewModel.showControls()
                                true
                            } else {
                                // With the controls shown, OK passes through to the focused unlock
                                // button and every other key is consumed.
                                event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter
                            }
                        }
                        // While a panel is open, keys pass on to the panel list's own handler.
                        uiState.activePanel != ElviTorPanel.NONE -> false
                        // Hidden controls: Left and Right seek 10 s without showing anything. Any
                        // other key shows the controls and is consumed, so it cannot also trigger
                        // a control.
                        !uiState.controlsVisible -> {
                            when (event.key) {
                                Key.DirectionLeft -> playerViewModel.seekRelativeWithoutShowingControls(-SEEK_STEP_MS)
                                Key.DirectionRight -> playerViewModel.seekRelativeWithoutShowingControls(SEEK_STEP_MS)
                                else -> playerViewModel.showControls()
                            }
                            true
                        }
                        else -> {
                            // Visible controls: the interaction is reported to the view model, and
                            // the key passes on to the focused control.
                            playerViewModel.registerInteraction()
                            false
                        }
                    }
                }
            }
            .focusable()
    ) {
        // Drawn first, so every overlay below lies on top of the video.
        VideoSurface(playerViewModel = playerViewModel, mode = uiState.aspectRatioMode, videoSize = videoSize)

        // Cues keep arriving from the listener while hidden; only the drawing is skipped.
        SubtitleOverlay(cues = cues.value, style = subtitleStyle, hidden = uiState.subtitlesDisabled)

        // The spinner stays hidden once playback has ended or an error shows, even if buffering is
        // still reported.
        if (uiState.isBuffering && !uiState.isPlaybackEnded && uiState.errorMessage == null) {
            CircularProgressIndicator(
                color = PlayerGoldBright,
                modifier = Modifier.align(Alignment.Center).size(56.dp)
            )
        }

        // recoveryAttempt is the count inserted into the RECOVERY_ATTEMPT text.
        if (uiState.isRecovering) {
            Text(
                text = domVodValue(DomVodTextKey.RECOVERY_ATTEMPT, uiState.recoveryAttempt.toString()),
                color = PlayerGoldBright,
                fontSize = 14.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(24.dp)
            )
        }

        // The pause panel needs a true pause: the player is ready and not buffering, no overlay is
        // shown, and no trick play is running, since trick play also pauses the player.
        val pausedWithInfo = uiState.isReady && !uiState.isPlaying && !uiState.isBuffering &&
            !uiState.showResumeChoice && !uiState.isPlaybackEnded && trickPlaySpeed.intValue == 0
        if (pausedWithInfo && uiState.activePanel == ElviTorPanel.NONE) {
            PauseInfoPanel(info = pauseInfo, modifier = Modifier.align(Alignment.TopStart))
        }

        // The controls never share the screen with the resume prompt or the end card.
        AnimatedVisibility(
            visible = uiState.controlsVisible && !uiState.showResumeChoice && !uiState.isPlaybackEnded,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize()
        ) {
            if (uiState.isLocked) {
                LockedControls(unlockFocusRequester = unlockFocusRequester, onUnlock = playerViewModel::toggleLock)
            } else {
                // A blank title in the state falls back to the title parameter.
                ControlsOverlay(
                    uiState = uiState,
                    title = uiState.title.ifBlank { title },
                    posterUrl = pauseInfo.posterUrl,
                    isFavorite = isFavorite,
                    hasPrevious = onPreviousEpisode != null,
                    hasNext = onNextEpisode != null,
                    overflowExpanded = overflowExpanded,
                    scrubPositionMs = scrubPositionMs,
                    trickPlaySpeed = trickPlaySpeed.intValue,
                    trickPlayDirection = trickPlayDirection.intValue,
                    playerViewModel = playerViewModel,
                    playFocusRequester = playFocusRequester,
                    favoriteFocusRequester = favoriteFocusRequester,
                    seekBarFocusRequester = seekBarFocusRequester,
                    onFavoriteToggle = onFavoriteToggle,
                    onPreviousEpisode = { onPreviousEpisode?.invoke() },
                    onNextEpisode = { onNextEpisode?.invoke() }
                )
            }
        }

        // The up-next card shows in the last 30 s when the queue has a next episode.
        val remainingMs = uiState.durationMs - uiState.currentPositionMs
        // Example: a duration of 2 400 000 ms at position 2 380 000 leaves 20 000 ms, inside 1..30
        // 000, so the card shows. At the exact end remainingMs is 0 and the card hides.
        if (onNextEpisode != null && nextEpisodeTitle != null && uiState.durationMs > 0L &&
            remainingMs in 1L..UP_NEXT_WINDOW_MS && !uiState.isPlaybackEnded && uiState.activePanel == ElviTorPanel.NONE
        ) {
            UpNextCard(
                title = nextEpisodeTitle,
                imageUrl = nextEpisodeImageUrl,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 24.dp, end = 24.dp)
            )
        }

        // The seek time appears only while the controls are hidden; visible controls already show
        // the seek bar.
        uiState.seekFeedbackMs?.let { seekMs ->
            if (!uiState.controlsVisible) {
                Text(
                    text = formatPlaybackTime(seekMs),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                )
            }
        }

        if (uiState.showResumeBanner) {
            Text(
                text = domVodValue(DomVodTextKey.RESUMED_AT, formatPlaybackTime(uiState.resumePositionMs)),
                color = Color.White,
                fontSize = 15.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 24.dp)
                    .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            )
        }

        if (uiState.showResumeChoice) {
            // Both actions go straight to the view model, which decides where playback starts.
            ResumeChoiceDialog(
                resumePositionMs = uiState.resumePositionMs,
                durationMs = uiState.durationMs,
                resumeFocusRequester = resumeFocusRequester,
                onResume = playerViewModel::resumeSavedPlayback,
                onRestart = playerViewModel::restartFromBeginning
            )
        }

        if (uiState.isPlaybackEnded) {
            // The card gets a next title only when a next callback exists; otherwise it shows its
            // season-finished variant.
            EpisodeEndCard(
                nextEpisodeTitle = nextEpisodeTitle.takeIf { onNextEpisode != null },
                nextEpisodeImageUrl = nextEpisodeImageUrl,
                focusRequester = endFocusRequester,
                onNextEpisode = { onNextEpisode?.invoke() },
                onBack = latestOnBack
            )
        }

        // The raw message passes through domVodFailure before it is shown, and the first button
        // calls retryNow.
        uiState.errorMessage?.let { message ->
            PlaybackErrorCard(
                message = domVodFailure(message),
                onRetry = playerViewModel::retryNow,
                onBack = latestOnBack
            )
        }

        // Placed after every card and aligned to the end, so the panel draws above them.
        if (uiState.activePanel != ElviTorPanel.NONE) {
            ElviTorSidePanel(
                uiState = uiState,
                subtitleStyle = subtitleStyle,
                playerViewModel = playerViewModel,
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }

        // The hint's content comes from ExitConfirmationHintContent and fades in 48 dp above the
        // bottom edge.
        AnimatedVisibility(
            visible = exitHintVisible,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp),
            content = ExitConfirmationHintContent
        )
    }
    }
}

/**
 * The hint shown after a first Back press while nothing else is on screen; a second press within
 * the window leaves the player.
 */
@Composable
fun ExitConfirmationHint() {
    Text(
        text = domPlayerText(DomPlayerTextKey.EXIT_HINT),
        color = Color.White,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.78f), RoundedCornerShape(22.dp))
            .border(1.dp, PlayerGoldBright.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
            .padding(horizontal = 22.dp, vertical = 12.dp)
    )
}

/**
 * Speed label with at least one decimal: 1f gives "1.0x", 1.25f gives "1.25x" and 0.5f "0.5x".
 */
fun formatSpeed(speed: Float): String {
    // With Locale.US the decimal mark is always a dot. Trailing zeros are trimmed, so 1f gives
    // "1.00", then "1.", and a zero is added back to make "1.0".
    val digits = String.format(Locale.US, "%.2f", speed).trimEnd('0')
    return (if (digits.endsWith('.')) digits + "0" else digits) + "x"
}

/**
 * Current value of the sleep timer row in the options panel: disabled, end of episode, or the
 * minutes left (rounded up) of a running countdown.
 */
@Composable
fun sleepTimerStatusText(uiState: ElviTorState): String = when {
    // domPlayerLabel receives "Désactivé" as its second argument, next to the DISABLED key.
    uiState.sleepTimerOption == SeriesSleepTimerOption.OFF -> domPlayerLabel(DomPlayerTextKey.DISABLED, "Désactivé")
    // Options that stop at the end of the episode show their own label. A countdown shows whole
    // minutes rounded up: 61 000 ms gives 61 000 / 60 000 = 1.017, shown as 2, and 0 ms gives 0.
    uiState.sleepTimerOption.stopAtEndOfEpisode -> domPlayerEnumLabel(uiState.sleepTimerOption.label)
    else -> domVodValue(
        DomVodTextKey.MINUTES_LEFT,
        ceil(uiState.sleepTimerRemainingMs / 60_000.0).toLong().coerceAtLeast(0L).toString()
    )
}

/**
 * Line under each sleep timer choice: what the choice does, or for the running countdown the time
 * left.
 */
@Composable
fun SeriesSleepTimerOption.sleepTimerOptionSubtitle(uiState: ElviTorState): String = when {
    this == SeriesSleepTimerOption.OFF -> domVodText(DomVodTextKey.TIMER_OFF_HINT)
    stopAtEndOfEpisode -> domVodText(DomVodTextKey.TIMER_EPISODE_HINT)
    // Only the option currently running with time left shows the countdown. Other delays, and the
    // running one at 0 ms, show the general hint.
    this == uiState.sleepTimerOption && uiState.sleepTimerRemainingMs > 0L ->
        domVodValue(DomVodTextKey.TIME_LEFT, formatPlaybackTime(uiState.sleepTimerRemainingMs))
    else -> domVodText(DomVodTextKey.TIMER_DELAY_HINT)
}

/**
 * Focuses panel row targetIndex (clamped to the rows), scrolling the list first when the row is
 * not laid out. In the subtitle panel the sync header item sits between the style rows and the
 * offset row, so rows after it are one list item further down.
 */
fun requestPanelItemFocus(
    itemCount: Int,
    panelFocusRequesters: List<FocusRequester>,
    panelNavigationScope: CoroutineScope,
    focusedPanelItemIndex: MutableIntState,
    panel: ElviTorPanel,
    subtitleTrackChoicesCount: Int,
    listState: LazyListState,
    targetIndex: Int,
) {
    // With no rows, nothing is focused and the list is not scrolled.
    if (itemCount <= 0) return
    // The index is clamped below the smaller of itemCount and the requester list size, so it never
    // goes past either one.
    val target = targetIndex.coerceIn(0, minOf(itemCount, panelFocusRequesters.size) - 1)
    focusedPanelItemIndex.intValue = target
    // Example: 2 subtitle tracks give 3 track choices, style rows at focus 3 to 7, and the offset
    // row at focus 8. Since 8 ≥ 3 + 5, the offset row is list item 9, after the sync header at
    // item 8.
    val listIndex = if (panel == ElviTorPanel.SUBTITLES && target >= subtitleTrackChoicesCount + SUBTITLE_STYLE_ROW_COUNT) {
        target + 1
    } else {
        target
    }
    // Launched so the scroll can suspend. The focused index has already been set synchronously
    // above.
    panelNavigationScope.launch {
        // Scrolls only when the item is not visible, then waits one frame so the scrolled-in row
        // is composed and its requester attached.
        if (listState.layoutInfo.visibleItemsInfo.none { it.index == listIndex }) {
            listState.scrollToItem(listIndex)
            withFrameNanos { }
        }
        // runCatching covers a requester that is still not attached after the scroll.
        runCatching { panelFocusRequesters[target].requestFocus() }
    }
}

/**
 * Ends trick play: the levels are reset, the preview player released and the speed saved when it
 * began put back. restoreVolume puts back the saved volume. playAfterRestore seeks to the scrub
 * position (when one is set) and resumes playback.
 */
fun restoreNormalPlayback(
    playerViewModel: ElviTorViewModel,
    trickPlaySpeed: MutableIntState,
    trickPlayShowsControls: MutableState<Boolean>,
    trickPlayDirection: MutableIntState,
    trickPlayRate: MutableFloatState,
    scrubPositionMs: MutableState<Long>,
    trickPlaySavedPlaybackSpeed: MutableState<Float>,
    trickPlaySavedVolume: MutableState<Float?>,
    restoreVolume: Boolean,
    playAfterRestore: Boolean
) {
    // Read before the reset below sets the scrub position to −1.
    val targetMs = scrubPositionMs.value
    trickPlaySpeed.intValue = 0
    trickPlayDirection.intValue = 0
    trickPlayRate.floatValue = 1f
    trickPlayShowsControls.value = false
    scrubPositionMs.value = -1L
    playerViewModel.endScrubPreview()
    // The speed is always put back, even when trick play ended without a seek.
    playerViewModel.player.setPlaybackSpeed(trickPlaySavedPlaybackSpeed.value)
    if (restoreVolume) {
        trickPlaySavedVolume.value?.let { playerViewModel.player.volume = it }
    }
    // Cleared whether or not the volume was restored, so no trick play volume stays held.
    trickPlaySavedVolume.value = null
    if (playAfterRestore) {
        // A target of −1, as when Back cleared it, resumes from the paused position with no seek.
        if (targetMs >= 0L) playerViewModel.seekTo(targetMs)
        playerViewModel.player.play()
    }
}

/**
 * "1:02:05" from 3 725 000 ms, "4:05" under an hour.
 */
private fun formatPlaybackTime(positionMs: Long): String {
    // Negative input counts as 0, and the division truncates, so 59 999 ms shows as 0:59.
    val totalSeconds = (positionMs.coerceAtLeast(0L) / 1_000L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    // Example: 3 725 000 ms is 3 725 s, giving 1 h, (3 725 % 3 600) / 60 = 2 min and 5 s, so the
    // result is "1:02:05".
    return if (hours > 0L) {
        String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
    }
}

/**
 * The video surface, sized by the aspect ratio mode: FIT letterboxes at the video's ratio, FILL
 * stretches to the screen and ZOOM fills the screen at the video's ratio, cropping the overflow.
 */
@Composable
private fun VideoSurface(playerViewModel: ElviTorViewModel, mode: SeriesAspectRatioMode, videoSize: VideoSize) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize().clipToBounds(), contentAlignment = Alignment.Center) {
        // The ratio includes the pixel aspect: 1440 × 1080 with a pixel ratio of 4/3 gives 1440 ×
        // 1.333 / 1080 = 1.78. A zero or unknown size falls back to 16/9.
        val videoRatio = if (videoSize.width > 0 && videoSize.height > 0) {
            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
        } else {
            16f / 9f
        }
        // A height of 0 makes the screen ratio equal the video ratio.
        val screenRatio = if (maxHeight.value > 0f) maxWidth.value / maxHeight.value else videoRatio
        // A wider video than the screen is bounded by the width when fitted and by the height
        // when zoomed; a narrower one the other way round.
        val boundByWidth = (videoRatio >= screenRatio) == (mode == SeriesAspectRatioMode.FIT)
        val surfaceModifier = when (mode) {
            SeriesAspectRatioMode.FILL -> Modifier.fillMaxSize()
            else -> if (boundByWidth) {
                // requiredSize ignores the parent's bounds, so a zoomed surface can overflow the
                // screen; clipToBounds above crops it.
                Modifier.requiredSize(maxWidth, maxWidth / videoRatio)
            } else {
                Modifier.requiredSize(maxHeight * videoRatio, maxHeight)
            }
        }
        // The SurfaceView is handed to the player when it is created and detached from the player
        // in onRelease.
        AndroidView(
            factory = { viewContext -> SurfaceView(viewContext).also(playerViewModel.player::setVideoSurfaceView) },
            onRelease = { surface -> playerViewModel.player.clearVideoSurfaceView(surface) },
            modifier = surfaceModifier
        )
    }
}

/**
 * Cues drawn with the chosen subtitle style: text size as a fraction of the screen height, colour,
 * background, edge and a bottom margin set by the position.
 */
@Composable
private fun SubtitleOverlay(cues: List<Cue>, style: SeriesSubtitleStyleSettings, hidden: Boolean) {
    // Cues with null or blank text are dropped, and the rest are joined one per line.
    val text = cues.mapNotNull { it.text?.toString()?.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
    // When hidden or without text, nothing is drawn, not even the background box.
    if (hidden || text.isEmpty()) return
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // The size is box height × fraction in dp, converted through the density. Because toSp
        // divides by the font scale, the drawn size follows the screen height and ignores the
        // system font scale.
        val fontSize = with(density) { (maxHeight * style.textSize.fractionalSize).toSp() }
        val textColor = when (style.textColor) {
            SeriesSubtitleTextColor.WHITE -> Color.White
            SeriesSubtitleTextColor.YELLOW -> Color(0xFFFFE14D)
        }
        val background = when (style.background) {
            SeriesSubtitleBackground.NONE -> Color.Transparent
            SeriesSubtitleBackground.SOFT -> Color.Black.copy(alpha = 0.45f)
            SeriesSubtitleBackground.BLACK -> Color.Black.copy(alpha = 0.85f)
        }
        // SHADOW casts a shadow offset by 2 px. OUTLINE uses no offset and a 6 px blur, so a halo
        // surrounds every glyph.
        val shadow = when (style.edge) {
            SeriesSubtitleEdge.SHADOW -> Shadow(Color.Black, androidx.compose.ui.geometry.Offset(2f, 2f), 4f)
            SeriesSubtitleEdge.OUTLINE -> Shadow(Color.Black, androidx.compose.ui.geometry.Offset.Zero, 6f)
            SeriesSubtitleEdge.NONE -> null
        }
        // The bottom padding is maxHeight × the position's fraction, so the subtitle height
        // follows the screen height.
        Text(
            text = text,
            style = TextStyle(color = textColor, fontSize = fontSize, textAlign = TextAlign.Center, shadow = shadow),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = maxHeight * style.position.bottomPaddingFraction, start = 48.dp, end = 48.dp)
                .background(background, RoundedCornerShape(6.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/**
 * Shows the poster, one line of facts, the synopsis, the director and the cast. Each part is
 * skipped when its text is blank, and the poster when its URL is blank.
 */
@Composable
private fun PauseInfoPanel(info: SeriesPauseInfo, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .padding(32.dp)
            .width(640.dp)
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(18.dp))
            .padding(18.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        if (info.posterUrl.isNotBlank()) {
            AsyncImage(
                model = info.posterUrl,
                contentDescription = domVodText(DomVodTextKey.SERIES_POSTER),
                contentScale = ContentScale.Crop,
                modifier = Modifier.width(120.dp).height(180.dp).clip(RoundedCornerShape(10.dp))
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Blank facts are dropped and the rest joined with bullets; with no facts left, the
            // line is skipped.
            val facts = listOf(info.releaseDate, info.duration, info.genre, info.rating).filter { it.isNotBlank() }
            if (facts.isNotEmpty()) {
                Text(text = facts.joinToString("  •  "), color = PlayerGoldBright, fontSize = 13.sp)
            }
            if (info.synopsis.isNotBlank()) {
                Text(text = info.synopsis, color = Color.White, fontSize = 14.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
            }
            if (info.director.isNotBlank()) {
                Text(text = info.director, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1)
            }
            if (info.cast.isNotBlank()) {
                Text(text = info.cast, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Puts the title at the top, and at the bottom the seek bar above a row of buttons.
 * SeriesControlsLayoutPlan decides which buttons show and where, based on the width, the font
 * scale and whether the overflow is expanded.
 */
@Composable
private fun ControlsOverlay(
    uiState: ElviTorState,
    title: String,
    posterUrl: String,
    isFavorite: Boolean,
    hasPrevious: Boolean,
    hasNext: Boolean,
    overflowExpanded: MutableState<Boolean>,
    scrubPositionMs: MutableState<Long>,
    trickPlaySpeed: Int,
    trickPlayDirection: Int,
    playerViewModel: ElviTorViewModel,
    playFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    seekBarFocusRequester: FocusRequester,
    onFavoriteToggle: () -> Unit,
    onPreviousEpisode: () -> Unit,
    onNextEpisode: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(shadow = Shadow(Color.Black, blurRadius = 8f)),
            modifier = Modifier.align(Alignment.TopStart).padding(start = 40.dp, top = 28.dp, end = 40.dp)
        )
        BoxWithConstraints(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 24.dp)
        ) {
            // The font scale is part of the plan's key, so larger system text can change the
            // layout.
            val fontScale = LocalDensity.current.fontScale
            // The width minus 36 dp accounts for the Column below, which pads 18 dp on each side.
            // A collapsed overflow asks for the compact plan.
            val plan = remember(maxWidth, fontScale, overflowExpanded.value) {
                SeriesControlsLayoutPlan(maxWidth.value - 36f, fontScale, compactOverflow = !overflowExpanded.value)
            }
            // Runs again for every new plan, including when the overflow expands or collapses.
            LaunchedEffect(plan) {
                focusPlayWhenCollapsed(plan, playFocusRequester)
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.72f), PlayerBottomNotchShape())
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                SeekBar(
                    uiState = uiState,
                    scrubPositionMs = scrubPositionMs,
                    trickPlaySpeed = trickPlaySpeed,
                    trickPlayDirection = trickPlayDirection,
                    playerViewModel = playerViewModel,
                    focusRequester = seekBarFocusRequester,
                    downFocusRequester = playFocusRequester
                )
                // Indexed by the control's ordinal, so the order must follow PlayerControlFocus,
                // with hasPrevious and hasNext at the positions of the previous and next episode
                // entries.
                val enabled = listOf(true, hasPrevious, true, true, true, hasNext, true, true)
                // The first child is the poster box; the visible controls follow it in plan order.
                SeriesControlsLayout(plan = plan) {
                    Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.08f))) {
                        if (posterUrl.isNotBlank()) {
                            AsyncImage(model = posterUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        }
                    }
                    // Each entry is a PlayerControlFocus ordinal, resolved back to its enum value.
                    plan.visibleControls.forEach { control ->
                        when (PlayerControlFocus.values()[control]) {
                            // Only the favorite and play buttons carry requesters, since they are
                            // the ones the screen focuses explicitly.
                            PlayerControlFocus.FAVORITE -> ControlButton(
                                icon = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                label = "",
                                enabled = enabled[control],
                                focusRequester = favoriteFocusRequester,
                                onClick = onFavoriteToggle
                            )
                            PlayerControlFocus.PREVIOUS_EPISODE -> ControlButton(
                                icon = Icons.Filled.SkipPrevious,
                                label = domPlayerText(DomPlayerTextKey.PREVIOUS_EPISODE),
                                enabled = enabled[control],
                                onClick = onPreviousEpisode
                            )
                            PlayerControlFocus.REWIND -> ControlButton(
                                icon = Icons.Filled.FastRewind,
                                label = "-10 s",
                                enabled = enabled[control],
                                onClick = { playerViewModel.seekRelative(-SEEK_STEP_MS) }
                            )
                            PlayerControlFocus.PLAY_PAUSE -> ControlButton(
                                icon = if (uiState.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                label = if (uiState.isPlaying) domPlayerText(DomPlayerTextKey.PAUSE) else domPlayerText(DomPlayerTextKey.PLAY),
                                enabled = enabled[control],
                                focusRequester = playFocusRequester,
                                highlighted = true,
                                onClick = playerViewModel::togglePlayPause
                            )
                            PlayerControlFocus.FORWARD -> ControlButton(
                                icon = Icons.Filled.FastForward,
                                label = "+10 s",
                                enabled = enabled[control],
                                onClick = { playerViewModel.seekRelative(SEEK_STEP_MS) }
                            )
                            PlayerControlFocus.NEXT_EPISODE -> ControlButton(
                                icon = Icons.Filled.SkipNext,
                                label = domPlayerText(DomPlayerTextKey.NEXT_EPISODE),
                                enabled = enabled[control],
                                onClick = onNextEpisode
                            )
                            PlayerControlFocus.DISPLAY -> ControlButton(
                                icon = Icons.Filled.AspectRatio,
                                label = domPlayerEnumLabel(uiState.aspectRatioMode.label),
                                enabled = enabled[control],
                                onClick = { playerViewModel.setAspectRatio(uiState.aspectRatioMode.nextFromFormatButton()) }
                            )
                            PlayerControlFocus.MORE -> ControlButton(
                                icon = Icons.Filled.MoreVert,
                                label = domPlayerText(DomPlayerTextKey.OPTIONS),
                                enabled = enabled[control],
                                onClick = {
                                    // Collapsed controls open the overflow first; the full row
                                    // opens the options panel.
                                    if (plan.collapsed) overflowExpanded.value = true else playerViewModel.openPanel(ElviTorPanel.MORE)
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The progress line with the elapsed and total times. Focused, Left and Right move a scrub
 * position shown by the preview player's time; OK seeks there.
 */
@Composable
private fun SeekBar(
    uiState: ElviTorState,
    scrubPositionMs: MutableState<Long>,
    trickPlaySpeed: Int,
    trickPlayDirection: Int,
    playerViewModel: ElviTorViewModel,
    focusRequester: FocusRequester,
    downFocusRequester: FocusRequester
) {
    // A local focus flag that thickens the bar from 6 to 10 dp and brightens the progress fill.
    var focused by remember { mutableStateOf(false) }
    val durationMs = uiState.durationMs
    // Shows the scrub position while one is set, and the playback position otherwise.
    val shownPositionMs = scrubPositionMs.value.takeIf { it >= 0L } ?: uiState.currentPositionMs
    // Example: 600 000 ms of 2 400 000 gives 0.25. An unknown duration of 0 leaves the bar empty.
    val fraction = if (durationMs > 0L) (shownPositionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (focused) 10.dp else 6.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { state ->
                    focused = state.isFocused
                    // Losing focus during a plain scrub cancels it without seeking. During trick
                    // play the scrub belongs to trick play and is kept.
                    if (!state.isFocused && scrubPositionMs.value >= 0L && trickPlaySpeed == 0) {
                        scrubPositionMs.value = -1L
                        playerViewModel.endScrubPreview()
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown || trickPlaySpeed > 0) return@onPreviewKeyEvent false
                    // Key-ups, and every key during trick play, pass through unhandled to the root
                    // handler.
                    when (event.key) {
                        Key.DirectionLeft, Key.DirectionRight -> {
                            // The first press starts from the playback position and opens the
                            // preview; later presses build on the current scrub.
                            val start = scrubPositionMs.value.takeIf { it >= 0L } ?: uiState.currentPositionMs
                            if (scrubPositionMs.value < 0L) playerViewModel.beginScrubPreview(start)
                            val delta = if (event.key == Key.DirectionLeft) -SEEK_STEP_MS else SEEK_STEP_MS
                            // Example: a scrub at 5 000 ms and Left gives −5 000, clamped to 0.
                            val next = (start + delta).let { if (durationMs > 0L) it.coerceIn(0L, durationMs) else it.coerceAtLeast(0L) }
                            scrubPositionMs.value = next
                            playerViewModel.updateScrubPreview(next)
                            playerViewModel.registerInteraction()
                            true
                        }
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // OK with a scrub seeks there and closes the preview; with no scrub it
                            // toggles play and pause.
                            if (scrubPositionMs.value >= 0L) {
                                playerViewModel.seekTo(scrubPositionMs.value)
                                scrubPositionMs.value = -1L
                                playerViewModel.endScrubPreview()
                            } else {
                                playerViewModel.togglePlayPause()
                            }
                            true
                        }
                        // Down moves focus explicitly to the play button.
                        Key.DirectionDown -> {
                            runCatching { downFocusRequester.requestFocus() }
                            true
                        }
                        else -> false
                    }
                }
                .focusable()
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White.copy(alpha = 0.18f))
        ) {
            // The buffered share comes from a 0–100 percentage, so 45 fills 0.45 of the width,
            // drawn under the progress fill.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((uiState.bufferedPercentage / 100f).coerceIn(0f, 1f))
                    .background(Color.White.copy(alpha = 0.28f))
            )
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction)
                    .background(if (focused) PlayerGoldBright else AccentGold)
            )
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = formatPlaybackTime(shownPositionMs), color = Color.White, fontSize = 13.sp)
            if (trickPlaySpeed > 0) {
                Spacer(modifier = Modifier.width(12.dp))
                // Shows direction and rate; for example, rewinding at level 3 gives "◀◀ x16".
                Text(
                    text = (if (trickPlayDirection < 0) "◀◀ " else "▶▶ ") + "x" + TRICK_PLAY_RATES[trickPlaySpeed - 1].toInt(),
                    color = PlayerGoldBright,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = domVodValue(DomVodTextKey.TOTAL_DURATION, formatPlaybackTime(durationMs)),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Fills the slot the layout gives it. A focused button turns gold with a black icon, and a
 * disabled one dims its icon and label.
 */
@Composable
private fun ControlButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    highlighted: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when {
                    focused -> PlayerGoldBright
                    highlighted -> Color.White.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.06f)
                }
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        val tint = when {
            !enabled -> Color.White.copy(alpha = 0.3f)
            focused -> Color.Black
            else -> Color.White
        }
        // A blank label gives neither a content description nor a text line.
        Icon(imageVector = icon, contentDescription = label.ifBlank { null }, tint = tint, modifier = Modifier.size(26.dp))
        if (label.isNotBlank()) {
            Text(text = label, color = tint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Only the unlock button shows. Its requester is the one the screen's focus effect targets while
 * the screen is locked.
 */
@Composable
private fun LockedControls(unlockFocusRequester: FocusRequester, onUnlock: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        PanelButton(
            text = domPlayerText(DomPlayerTextKey.UNLOCK),
            icon = Icons.Filled.Lock,
            focusRequester = unlockFocusRequester,
            onClick = onUnlock,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)
        )
    }
}

/**
 * Dims the screen and shows the saved position, the total when the duration is known, and Resume,
 * which holds the first focus, then Restart.
 */
@Composable
private fun ResumeChoiceDialog(
    resumePositionMs: Long,
    durationMs: Long,
    resumeFocusRequester: FocusRequester,
    onResume: () -> Unit,
    onRestart: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .width(460.dp)
                .background(Color(0xFF14161C), RoundedCornerShape(20.dp))
                .border(1.dp, PlayerGoldBright.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = domVodValue(DomVodTextKey.LAST_POSITION, formatPlaybackTime(resumePositionMs)),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            if (durationMs > 0L) {
                Text(text = domVodValue(DomVodTextKey.TOTAL_DURATION, formatPlaybackTime(durationMs)), color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                PanelButton(text = domPlayerText(DomPlayerTextKey.RESUME), icon = Icons.Filled.PlayArrow, focusRequester = resumeFocusRequester, onClick = onResume)
                PanelButton(text = domPlayerText(DomPlayerTextKey.RESTART), icon = Icons.Filled.SkipPrevious, onClick = onRestart)
            }
        }
    }
}

/**
 * The image is shown only when its URL is not blank.
 */
@Composable
private fun UpNextCard(title: String, imageUrl: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .width(380.dp)
            .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(14.dp))
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (imageUrl.isNotBlank()) {
            AsyncImage(model = imageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.width(120.dp).height(68.dp).clip(RoundedCornerShape(8.dp)))
        }
        Column {
            Text(text = domVodText(DomVodTextKey.UP_NEXT), color = PlayerGoldBright, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Text(text = title, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * With a next title, the next-episode button holds the requester; otherwise the back button does,
 * so the screen's focus request always has a target.
 */
@Composable
private fun EpisodeEndCard(
    nextEpisodeTitle: String?,
    nextEpisodeImageUrl: String,
    focusRequester: FocusRequester,
    onNextEpisode: () -> Unit,
    onBack: () -> Unit
) {
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                text = domVodText(if (nextEpisodeTitle != null) DomVodTextKey.EPISODE_FINISHED else DomVodTextKey.SEASON_FINISHED),
                color = PlayerGoldBright,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black
            )
            if (nextEpisodeTitle != null) {
                UpNextCard(title = nextEpisodeTitle, imageUrl = nextEpisodeImageUrl)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    PanelButton(text = domPlayerText(DomPlayerTextKey.NEXT_EPISODE), icon = Icons.Filled.SkipNext, focusRequester = focusRequester, onClick = onNextEpisode)
                    PanelButton(text = domVodText(DomVodTextKey.BACK_TO_EPISODES), onClick = onBack)
                }
            } else {
                Text(text = domVodText(DomVodTextKey.NO_NEXT_EPISODE), color = Color.White, fontSize = 15.sp)
                PanelButton(text = domVodText(DomVodTextKey.BACK_TO_EPISODES), focusRequester = focusRequester, onClick = onBack)
            }
        }
    }
}

@Composable
private fun PlaybackErrorCard(message: String, onRetry: () -> Unit, onBack: () -> Unit) {
    val retryFocusRequester = remember { FocusRequester() }
    // Focuses the retry button one frame after each new message, once the button is attached.
    LaunchedEffect(message) {
        withFrameNanos { }
        runCatching { retryFocusRequester.requestFocus() }
    }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(text = domPlayerText(DomPlayerTextKey.PLAYBACK_ERROR), color = PlayerGoldBright, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(text = message, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The button labelled with the RESTART text calls onRetry.
                PanelButton(text = domPlayerText(DomPlayerTextKey.RESTART), focusRequester = retryFocusRequester, onClick = onRetry)
                PanelButton(text = domVodText(DomVodTextKey.BACK_TO_EPISODES), onClick = onBack)
            }
        }
    }
}

/**
 * The caller's modifier comes first, so alignment and padding passed in lie outside the clip and
 * the background.
 */
@Composable
private fun PanelButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    focusRequester: FocusRequester? = null
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(24.dp))
            .background(if (focused) PlayerGoldBright else Color.White.copy(alpha = 0.12f))
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val tint = if (focused) Color.Black else Color.White
        if (icon != null) Icon(imageVector = icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        Text(text = text, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * The side panel of options. MORE lists the options; the others list the choices of one option.
 * Rows are focus-linked through panelFocusRequesters; Up from the first row reaches the close
 * button.
 */
@Composable
private fun ElviTorSidePanel(
    uiState: ElviTorState,
    subtitleStyle: SeriesSubtitleStyleSettings,
    playerViewModel: ElviTorViewModel,
    modifier: Modifier = Modifier
) {
    // The current language is handed to the options rows.
    val language = LocalDomLanguageController.current.language
    val panel = uiState.activePanel
    val panelListState = rememberLazyListState()
    val panelNavigationScope = rememberCoroutineScope()
    val closeFocusRequester = remember { FocusRequester() }
    // Reset to 0 whenever a different panel opens.
    val focusedPanelItemIndex = remember(panel) { mutableIntStateOf(0) }
    val moreOptions = listOf(
        domPlayerText(DomPlayerTextKey.AUDIO_TRACK),
        domPlayerText(DomPlayerTextKey.SUBTITLES),
        domPlayerText(DomPlayerTextKey.SPEED),
        domPlayerText(DomPlayerTextKey.ASPECT_RATIO),
        domPlayerText(DomPlayerTextKey.OPTIMIZATION),
        domPlayerText(DomPlayerTextKey.LOCK),
        domPlayerText(DomPlayerTextKey.SLEEP),
        domPlayerText(DomPlayerTextKey.STREAM_INFO)
    )
    // One more than the track count, for the Disabled row that comes before the tracks.
    val subtitleTrackChoicesCount = uiState.subtitleTracks.size + 1
    val displayModes = SeriesAspectRatioMode.values().toList()
    val sleepTimerOptions = SeriesSleepTimerOption.values().toList()
    val panelItemCount = when (panel) {
        ElviTorPanel.MORE -> moreOptions.size
        ElviTorPanel.AUDIO -> uiState.audioTracks.size
        // Disabled plus tracks, five style rows and one offset row. The sync header is not counted
        // because it takes no focus.
        ElviTorPanel.SUBTITLES -> subtitleTrackChoicesCount + SUBTITLE_STYLE_ROW_COUNT + 1
        ElviTorPanel.SPEED -> SERIES_PLAYER_SPEEDS.size
        ElviTorPanel.DISPLAY -> displayModes.size
        ElviTorPanel.SLEEP_TIMER -> sleepTimerOptions.size
        ElviTorPanel.TECHNICAL, ElviTorPanel.NONE -> 0
    }
    // New requesters are built when the panel or its row count changes, for example when tracks
    // arrive.
    val panelFocusRequesters = remember(panel, panelItemCount) { List(panelItemCount) { FocusRequester() } }
    val panelTitle = when (panel) {
        ElviTorPanel.MORE -> domPlayerText(DomPlayerTextKey.OPTIONS)
        ElviTorPanel.AUDIO -> domPlayerText(DomPlayerTextKey.AUDIO_TRACKS)
        ElviTorPanel.SUBTITLES -> domPlayerText(DomPlayerTextKey.SUBTITLES)
        ElviTorPanel.SPEED -> domPlayerText(DomPlayerTextKey.SPEED)
        ElviTorPanel.DISPLAY -> domPlayerText(DomPlayerTextKey.ASPECT_RATIO)
        ElviTorPanel.SLEEP_TIMER -> domPlayerText(DomPlayerTextKey.SLEEP)
        ElviTorPanel.TECHNICAL -> domPlayerText(DomPlayerTextKey.STREAM_INFO)
        ElviTorPanel.NONE -> ""
    }

    // Subtitle style rows: each shows its current value and moves to the next one on OK.
    val styleRows: List<Pair<String, () -> Unit>> = listOf(
        domPlayerEnumLabel(subtitleStyle.textSize.label) to { playerViewModel.setSubtitleTextSize(subtitleStyle.textSize.next()) },
        domPlayerEnumLabel(subtitleStyle.textColor.label) to { playerViewModel.setSubtitleTextColor(subtitleStyle.textColor.next()) },
        domPlayerEnumLabel(subtitleStyle.background.label) to { playerViewModel.setSubtitleBackground(subtitleStyle.background.next()) },
        domPlayerEnumLabel(subtitleStyle.edge.label) to { playerViewModel.setSubtitleEdge(subtitleStyle.edge.next()) },
        domPlayerEnumLabel(subtitleStyle.position.label) to { playerViewModel.setSubtitlePosition(subtitleStyle.position.next()) }
    )
    // The audio channel value goes through domPlayerEnumLabel like the enum labels.
    val audioChannelsLabel = domPlayerEnumLabel(uiState.technicalInfo.audioChannels)

    // Waits one frame so the rows and their requesters exist before focus is moved.
    LaunchedEffect(panel, panelItemCount) {
        withFrameNanos { }
        if (panelItemCount > 0) {
            // Opening a choice panel focuses the current choice, the options panel its first row.
            val start = when (panel) {
                // Example: speed 1.25 gives index 3. A value missing from its list gives −1, which
                // is coerced to 0.
                ElviTorPanel.SPEED -> SERIES_PLAYER_SPEEDS.indexOf(uiState.playbackSpeed)
                ElviTorPanel.DISPLAY -> displayModes.indexOf(uiState.aspectRatioMode)
                ElviTorPanel.SLEEP_TIMER -> sleepTimerOptions.indexOf(uiState.sleepTimerOption)
                // The first track whose id matches the selected id or which reports itself
                // selected.
                ElviTorPanel.AUDIO -> uiState.audioTracks.indexOfFirst { it.id == uiState.selectedAudioTrackId || it.isSelected }
                else -> 0
            }.coerceAtLeast(0)
            requestPanelItemFocus(panelItemCount, panelFocusRequesters, panelNavigationScope, focusedPanelItemIndex, panel, subtitleTrackChoicesCount, panelListState, start)
        } else {
            // Panels without focusable rows, such as TECHNICAL, focus the close button.
            runCatching { closeFocusRequester.requestFocus() }
        }
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(400.dp)
            .background(Color(0xF20B0C10))
            .padding(horizontal = 18.dp, vertical = 22.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = panelTitle, color = PlayerGoldBright, fontSize = 18.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
            // In MORE, the close button closes the panel; in a choice panel it goes back to MORE.
            PanelButton(
                text = "✕",
                focusRequester = closeFocusRequester,
                onClick = {
                    if (panel == ElviTorPanel.MORE) playerViewModel.closePanel() else playerViewModel.openPanel(ElviTorPanel.MORE)
                }
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Rebuilt when the panel, the row count, the track count or the requesters change, so it
        // always indexes the current list.
        val keyHandler = remember(panel, panelItemCount, subtitleTrackChoicesCount, panelFocusRequesters) {
            PanelListNavigationKeyHandler(
                panelItemCount, focusedPanelItemIndex, panelFocusRequesters, panelNavigationScope,
                panel, subtitleTrackChoicesCount, panelListState, closeFocusRequester
            )
        }
        // The handler previews keys coming from every row of the list.
        LazyColumn(
            state = panelListState,
            modifier = Modifier.fillMaxWidth().weight(1f).onPreviewKeyEvent(keyHandler)
        ) {
            when (panel) {
                ElviTorPanel.MORE -> {
                    val content = PanelOptionItem(
                        items = moreOptions,
                        uiState = uiState,
                        language = language,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        moreOptions = moreOptions,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onMoreOptionActivated = { },
                        onOpenPanel = playerViewModel::openPanel,
                        onTogglePlaybackOptimization = playerViewModel::togglePlaybackOptimization,
                        onToggleLock = ToggleLockCallback(playerViewModel)
                    )
                    items(moreOptions.size, contentType = PanelItemType(moreOptions)) { index -> content(this, index) }
                }
                ElviTorPanel.AUDIO -> {
                    // The hint item takes no focus requester, so the empty audio panel leaves
                    // focus on the close button.
                    if (uiState.audioTracks.isEmpty()) {
                        item { PanelHint(domPlayerText(DomPlayerTextKey.NO_AUDIO_TRACK)) }
                    }
                    val content = PanelAudioTrackItem(
                        items = uiState.audioTracks,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onAudioTrack = playerViewModel::selectAudioTrack
                    )
                    items(
                        uiState.audioTracks.size,
                        key = PanelAudioTrackKey({ _, track -> track.id }, uiState.audioTracks),
                        contentType = PanelAudioTrackContentType(uiState.audioTracks)
                    ) { index -> content(this, index) }
                }
                ElviTorPanel.SUBTITLES -> {
                    val firstStyleIndex = subtitleTrackChoicesCount
                    item {
                        // Focus index 0. It is selected when subtitles are disabled or no track is
                        // selected, Up reaches the close button, and index 1 always exists because
                        // the panel has at least seven rows.
                        PanelChoiceRow(
                            title = domPlayerLabel(DomPlayerTextKey.DISABLED, "Désactivés"),
                            subtitle = if (uiState.subtitleTracks.isEmpty()) domPlayerText(DomPlayerTextKey.NO_SUBTITLE_TRACK) else "",
                            selected = uiState.subtitlesDisabled || uiState.selectedSubtitleTrackId == null,
                            focusRequester = panelFocusRequesters[0],
                            previousFocusRequester = closeFocusRequester,
                            nextFocusRequester = panelFocusRequesters[1],
                            onFocus = { focusedPanelItemIndex.intValue = 0 },
                            onClick = playerViewModel::disableSubtitles
                        )
                    }
                    val trackContent = SubtitleTrackItemContent(
                        items = uiState.subtitleTracks,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        subtitleTrackChoicesCount = subtitleTrackChoicesCount,
                        firstStyleIndex = firstStyleIndex,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onSubtitleTrack = playerViewModel::selectSubtitleTrack
                    )
                    items(
                        uiState.subtitleTracks.size,
                        key = PanelSecondTrackKey({ _, track -> track.id }, uiState.subtitleTracks),
                        contentType = PanelSecondTrackContentType(uiState.subtitleTracks)
                    ) { index -> trackContent(this, index) }
                    // Style rows take focus indexes right after the tracks. Up from the first one
                    // reaches the last track, or the Disabled row when there are none, and Down
                    // from the last one reaches the offset row.
                    items(styleRows.size) { row ->
                        val focusIndex = firstStyleIndex + row
                        PanelChoiceRow(
                            title = styleRows[row].first,
                            subtitle = domPlayerText(DomPlayerTextKey.SUBTITLE_HINT),
                            selected = false,
                            focusRequester = panelFocusRequesters[focusIndex],
                            previousFocusRequester = panelFocusRequesters[focusIndex - 1],
                            nextFocusRequester = panelFocusRequesters[focusIndex + 1],
                            onFocus = { focusedPanelItemIndex.intValue = focusIndex },
                            onClick = styleRows[row].second
                        )
                    }
                    // The header is a list item with no focus index, which is why
                    // requestPanelItemFocus shifts the offset row down by one.
                    item(content = SubtitleSyncHeaderItem)
                    item {
                        // Example: with 2 tracks the offset row's focus index is 3 + 5 = 8.
                        val offsetIndex = firstStyleIndex + SUBTITLE_STYLE_ROW_COUNT
                        val offsets = SeriesSubtitleOffset.values()
                        Box(
                            modifier = Modifier.onPreviewKeyEvent { event ->
                                // Left advances the subtitles, Right delays them.
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                val step = when (event.key) {
                                    Key.DirectionLeft -> -1
                                    Key.DirectionRight -> 1
                                    else -> return@onPreviewKeyEvent false
                                }
                                // Left and Right move one offset, stopping at both ends.
                                val next = (uiState.subtitleOffset.ordinal + step).coerceIn(0, offsets.lastIndex)
                                playerViewModel.setSubtitleOffset(offsets[next])
                                true
                            }
                        ) {
                            // The row is marked when the offset is not SYNCHRONIZED. Down is
                            // cancelled here, as this is the last row, and OK cycles through the
                            // offsets, wrapping after the last.
                            PanelChoiceRow(
                                title = domVodText(DomVodTextKey.TIME_OFFSET),
                                subtitle = domPlayerEnumLabel(uiState.subtitleOffset.label),
                                selected = uiState.subtitleOffset != SeriesSubtitleOffset.SYNCHRONIZED,
                                focusRequester = panelFocusRequesters[offsetIndex],
                                previousFocusRequester = panelFocusRequesters[offsetIndex - 1],
                                nextFocusRequester = FocusRequester.Cancel,
                                onFocus = { focusedPanelItemIndex.intValue = offsetIndex },
                                onClick = { playerViewModel.setSubtitleOffset(offsets[(uiState.subtitleOffset.ordinal + 1) % offsets.size]) }
                            )
                        }
                    }
                }
                ElviTorPanel.SPEED -> {
                    val content = SpeedItemContent(
                        items = SERIES_PLAYER_SPEEDS,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        speeds = SERIES_PLAYER_SPEEDS,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onSpeed = playerViewModel::setPlaybackSpeed
                    )
                    items(
                        SERIES_PLAYER_SPEEDS.size,
                        key = SpeedItemKey({ _, speed -> speed }, SERIES_PLAYER_SPEEDS),
                        contentType = SpeedItemType(SERIES_PLAYER_SPEEDS)
                    ) { index -> content(this, index) }
                }
                ElviTorPanel.DISPLAY -> {
                    val content = AspectRatioItemContent(
                        items = displayModes,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        displayModes = displayModes,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onAspectRatio = playerViewModel::setAspectRatio
                    )
                    items(
                        displayModes.size,
                        key = AspectRatioItemKey({ _, mode -> mode.name }, displayModes),
                        contentType = AspectRatioItemType(displayModes)
                    ) { index -> content(this, index) }
                }
                ElviTorPanel.SLEEP_TIMER -> {
                    val content = SidePanelSleepTimerItem(
                        items = sleepTimerOptions,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        sleepTimerOptions = sleepTimerOptions,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onSleepTimer = playerViewModel::setSleepTimer
                    )
                    items(sleepTimerOptions.size, contentType = PanelItemType(sleepTimerOptions)) { index -> content(this, index) }
                }
                ElviTorPanel.TECHNICAL -> {
                    val info = uiState.technicalInfo
                    // Read-only label and value pairs with no focus requesters, so focus stays on
                    // the close button.
                    val rows = listOf(
                        DomPlayerTextKey.RESOLUTION to info.resolution,
                        DomPlayerTextKey.VIDEO_CODEC to info.videoCodec,
                        DomPlayerTextKey.AUDIO_CODEC to info.audioCodec,
                        DomPlayerTextKey.FRAME_RATE to info.frameRate,
                        DomPlayerTextKey.BITRATE to info.bitrate,
                        DomPlayerTextKey.AUDIO_CHANNELS to audioChannelsLabel,
                        DomPlayerTextKey.BUFFER to "${uiState.bufferedPercentage} %"
                    )
                    items(rows.size) { row ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp)) {
                            Text(text = domPlayerText(rows[row].first), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Text(text = rows[row].second, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                ElviTorPanel.NONE -> Unit
            }
        }
    }
}

@Composable
private fun PanelHint(text: String) {
    Text(text = text, color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
}

// The next value of a subtitle style option, back to the first after the last.
private inline fun <reified T : Enum<T>> T.next(): T {
    // After the last value comes the first: at the last ordinal, (lastIndex + 1) % size = 0.
    val values = enumValues<T>()
    return values[(ordinal + 1) % values.size]
}
