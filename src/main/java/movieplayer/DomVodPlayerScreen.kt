/*
 * DomVodPlayerScreen builds one VodPlayerViewModel per video URL and playback key, collects its
 * uiState and subtitle style, and stacks video, subtitles and overlays in one Box whose child
 * order is their drawing order. Every key first reaches the root's preview handler, which deals
 * with media keys, Left/Right seeks and trick play, and lets other keys fall through to whatever
 * holds focus. Trick play state lives in the screen as mutable states shared with
 * restoreNormalPlayback and DomVodPlayerScreenDisposable, so a key release and disposal both end
 * it through the same reset. The side panel numbers its focusable rows as slots, and
 * requestPanelItemFocus maps those slots to list rows when moving focus.
 */
package movieplayer

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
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
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import coil.compose.AsyncImage
import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.DomVodTextKey
import com.miberix.miberix.LocalDomLanguageController
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerLabel
import com.miberix.miberix.domPlayerText
import com.miberix.miberix.domText
import com.miberix.miberix.domVodFailure
import com.miberix.miberix.domVodText
import com.miberix.miberix.domVodValue
import com.miberix.miberix.ui.theme.PlayerGoldBright
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Seek step of the arrows, the rewind and forward buttons and the media keys.
private const val VOD_SEEK_STEP_MS = 10_000L

// How long the "press Back again" hint stays up; a second Back within it leaves the player.
private const val VOD_EXIT_CONFIRMATION_WINDOW_MS = 2_500L

// Trick play: one scrub tick every 250 ms, moving 10 s times the level (x2, x4, x8, x16).
private const val VOD_TRICK_PLAY_TICK_MS = 250L
/**
 * Level n scrubs at 10 s × 2^n per second of wall time. Level 1 gives a rate of 20, so one 250 ms
 * tick moves 5 000 ms; level 4 gives 160, or 40 000 ms per tick.
 */
private const val VOD_TRICK_PLAY_BASE_STEP_MS = 10_000L
/**
 * Caps the level at 4, so the indicator never reads more than x16.
 */
private const val VOD_TRICK_PLAY_MAX_LEVEL = 4

/**
 * Backing of the side panel, the resume choice and the error panel.
 */
private val VodPanelBackground = Color(0xF20B0E14)
/**
 * Fill behind the focused row of the side panel.
 */
private val VodPanelFocus = Color(0xFF2A2F3A)
/**
 * Backing shared by the controls bar, the seek readout, the resume banner, the trick play
 * indicator, the pause information and the exit hint.
 */
private val VodControlBackground = Color(0xE6101319)

/**
 * The speed panel's rows, in this order. The current speed is looked up here by exact Float
 * equality, so a speed outside the list puts focus on the first row.
 */
private val VOD_PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * The movie (VOD) player: the video over VodPlayerViewModel's ExoPlayer with its subtitles, the
 * controls (favourite, rewind, play/pause, forward, picture format, options), the side panel
 * (audio and subtitle tracks, subtitle offset and style, speed, picture format, playback
 * optimization, lock, sleep timer, technical information), the resume-or-restart choice, the
 * pause information, recovery and error states, and trick play on held Left/Right.
 *
 * Back closes the open panel, then hides the controls, then asks to be pressed again and leaves
 * through onExit. The position is saved when the player is left or the app is stopped.
 */
@Composable
internal fun DomVodPlayerScreen(
    videoUrl: String,
    title: String,
    playbackKey: String,
    legacyPlaybackKey: String? = null,
    pauseInfo: VodPauseInfo = VodPauseInfo(),
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
    onPlaybackConfirmed: () -> Unit = {},
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    // rememberUpdatedState lets long-lived lambdas and effects call the newest callbacks without
    // restarting when the caller passes new ones.
    val latestOnPlaybackConfirmed by rememberUpdatedState(onPlaybackConfirmed)
    val latestOnExit by rememberUpdatedState(onExit)
    // A new view model, and with it a new player, is made only when videoUrl or playbackKey
    // changes; a change to legacyPlaybackKey or title alone keeps the current one. The
    // confirmation callback goes through latestOnPlaybackConfirmed, so the view model never calls
    // a stale lambda.
    val playerViewModel = remember(videoUrl, playbackKey) {
        VodPlayerViewModel(context, videoUrl, playbackKey, legacyPlaybackKey) { latestOnPlaybackConfirmed() }
    }
    // Because uiState is a delegated State, every read inside effects and handlers returns the
    // value current at that moment, not the value from the last composition.
    val uiState by playerViewModel.uiState.collectAsState()
    val subtitleStyle by playerViewModel.subtitleStyleSettings.collectAsState()
    val scope = rememberCoroutineScope()

    // Trick play state, handed to DomVodPlayerScreenDisposable so leaving mid-scrub winds it down.
    val trickPlaySpeed = remember(playerViewModel) { mutableIntStateOf(0) }
    // True only when trick play itself brought the controls up, so that ending trick play hides
    // them again.
    val trickPlayShowsControls = remember(playerViewModel) { mutableStateOf(false) }
    // -1 for backward, 1 for forward, 0 while idle.
    val trickPlayDirection = remember(playerViewModel) { mutableIntStateOf(0) }
    // Scrub speed in milliseconds of media per millisecond of wall time; 0 while idle.
    val trickPlayRate = remember(playerViewModel) { mutableFloatStateOf(0f) }
    // -1 means no scrub is running, and a key release seeks only when this is 0 or more.
    val scrubPositionMs = remember(playerViewModel) { mutableStateOf(-1L) }
    // The speed and volume in force when trick play began, which restoreNormalPlayback puts back;
    // a null volume means none is held.
    val trickPlaySavedPlaybackSpeed = remember(playerViewModel) { mutableStateOf(1f) }
    val trickPlaySavedVolume = remember(playerViewModel) { mutableStateOf<Float?>(null) }

    // VideoSize.UNKNOWN has zero width and height, so vodVideoLayout fills the screen until the
    // first onVideoSizeChanged arrives.
    val videoSize = remember(playerViewModel) { mutableStateOf(VideoSize.UNKNOWN) }
    val cues = remember(playerViewModel) { mutableStateOf<List<String>>(emptyList()) }
    // These two are not keyed to the view model, so the exit hint survives a change of video.
    val showExitHint = remember { mutableStateOf(false) }
    // Each increment restarts the hint effect; the starting value 0 shows nothing.
    val exitHintRequest = remember { mutableIntStateOf(0) }
    // Remembers the last focused control so that showing the controls again puts focus back there;
    // Play/Pause is used the first time.
    val focusedControl = remember { mutableStateOf(PlayerControlFocus.PLAY_PAUSE) }

    val rootFocusRequester = remember { FocusRequester() }
    // One requester per control, created once, so the focus targets stay the same across
    // recompositions.
    val controlFocusRequesters = remember { PlayerControlFocus.entries.associateWith { FocusRequester() } }
    val unlockFocusRequester = remember { FocusRequester() }
    val resumeFocusRequester = remember { FocusRequester() }
    val retryFocusRequester = remember { FocusRequester() }

    val view = LocalView.current
    // keepScreenOn is forced on for the player's lifetime. The earlier value is handed to
    // DomVodPlayerScreenDisposable together with the trick play state, and the result it returns
    // is this effect's dispose step.
    DisposableEffect(playerViewModel) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        DomVodPlayerScreenDisposable(
            view = view,
            previousKeepScreenOn = previousKeepScreenOn,
            playerViewModel = playerViewModel,
            trickPlaySpeed = trickPlaySpeed,
            trickPlayShowsControls = trickPlayShowsControls,
            trickPlayDirection = trickPlayDirection,
            trickPlayRate = trickPlayRate,
            scrubPositionMs = scrubPositionMs,
            trickPlaySavedPlaybackSpeed = trickPlaySavedPlaybackSpeed,
            trickPlaySavedVolume = trickPlaySavedVolume,
        )
    }

    // Video size and subtitle cues come from the player itself.
    DisposableEffect(playerViewModel) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                videoSize.value = size
            }

            override fun onCues(cueGroup: CueGroup) {
                // Each cue becomes one line of its text. Cues with no text or only blank text are
                // dropped, so an empty list hides the subtitle box.
                cues.value = cueGroup.cues.mapNotNull { cue -> cue.text?.toString()?.takeIf { it.isNotBlank() } }
            }
        }
        // The listener is tied to this view model's player and removed on dispose, so a replaced
        // player no longer feeds these states.
        playerViewModel.player.addListener(listener)
        onDispose { playerViewModel.player.removeListener(listener) }
    }

    // Leaving the app saves the position and pauses; coming back leaves the film paused.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, playerViewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                playerViewModel.saveProgressNow()
                playerViewModel.player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    LaunchedEffect(playerViewModel) {
        // prepare runs once per view model. Waiting one frame lets the root's focusRequester
        // modifier attach before requestFocus, and runCatching absorbs the exception requestFocus
        // throws if it is still not attached.
        playerViewModel.prepare(title)
        withFrameNanos { }
        runCatching { rootFocusRequester.requestFocus() }
    }

    // The sleep timer ran out (or the film ended with "end of movie"): the player is left.
    LaunchedEffect(uiState.sleepTimerFinished) {
        if (uiState.sleepTimerFinished) {
            // The flag is consumed before leaving, so it reads false again and this effect does
            // not fire a second exit while the screen stays composed.
            playerViewModel.consumeSleepTimerFinished()
            latestOnExit()
        }
    }

    LaunchedEffect(exitHintRequest.intValue) {
        // Only the increments made by Back show the hint. A new increment cancels the running
        // delay and starts a full 2.5 s window again.
        if (exitHintRequest.intValue == 0) return@LaunchedEffect
        showExitHint.value = true
        delay(VOD_EXIT_CONFIRMATION_WINDOW_MS)
        showExitHint.value = false
    }

    // Focus follows what is on screen: the resume choice, the unlock button, the error's retry,
    // the last used control, or the root that takes the remote's keys while the controls are hidden.
    LaunchedEffect(uiState.showResumeChoice, uiState.controlsVisible, uiState.isLocked, uiState.activePanel, uiState.errorMessage) {
        // While a side panel is open it steers its own focus, so nothing is requested here.
        if (uiState.activePanel != VodPlayerPanel.NONE) return@LaunchedEffect
        // Waiting one frame lets the newly shown composable attach its requester before focus is
        // asked of it.
        withFrameNanos { }
        // The order settles ties: the resume choice beats an error, and both beat the lock and the
        // controls. With nothing shown, the root takes focus so keys still have a target.
        val target = when {
            uiState.showResumeChoice -> resumeFocusRequester
            uiState.errorMessage != null -> retryFocusRequester
            uiState.isLocked && uiState.controlsVisible -> unlockFocusRequester
            uiState.controlsVisible && !uiState.isLocked -> controlFocusRequesters.getValue(focusedControl.value)
            else -> rootFocusRequester
        }
        runCatching { target.requestFocus() }
    }

    // Trick play: every tick moves the scrub position by the level's step, and the preview follows.
    LaunchedEffect(trickPlaySpeed.intValue > 0) {
        // The effect is keyed on whether trick play runs, not on its level, so raising the level
        // keeps this loop alive and the new rate is read on the next tick.
        while (trickPlaySpeed.intValue > 0) {
            delay(VOD_TRICK_PLAY_TICK_MS)
            // Trick play may have ended during the delay; this check keeps the loop from stepping
            // the cleared position of -1.
            if (trickPlaySpeed.intValue <= 0) break
            val duration = uiState.durationMs
            // Example: going forward at level 2 (rate 40) from 60 000 ms adds 1 × 40 × 250 = 10
            // 000 ms, giving 70 000.
            val next = scrubPositionMs.value + (trickPlayDirection.intValue * trickPlayRate.floatValue * VOD_TRICK_PLAY_TICK_MS).toLong()
            // With a known duration the position stays within 0..duration. Before the duration is
            // known only the lower bound holds, so backing up from 3 000 ms at level 1 stops at 0.
            scrubPositionMs.value = if (duration > 0L) next.coerceIn(0L, duration) else next.coerceAtLeast(0L)
            // The preview moves each tick while the main player stays paused.
            playerViewModel.updateScrubPreview(scrubPositionMs.value)
        }
    }

    // Saves the position before calling the newest onExit; both of Back's leaving paths use this.
    val exitPlayer: () -> Unit = {
        playerViewModel.saveProgressNow()
        latestOnExit()
    }

    BackHandler {
        // The first matching case wins. With the controls showing and no error, a first Back hides
        // them, a second shows the hint, and a third within 2.5 s leaves. With an error shown,
        // Back skips the hide step and goes straight to the hint.
        when {
            // On the resume choice, Back leaves at once with no hint.
            uiState.showResumeChoice -> exitPlayer()
            uiState.activePanel != VodPlayerPanel.NONE -> playerViewModel.closePanel()
            // Locked: Back only brings the unlock button up.
            uiState.isLocked -> playerViewModel.showControls()
            uiState.controlsVisible && uiState.errorMessage == null -> playerViewModel.hideControls()
            showExitHint.value -> exitPlayer()
            else -> exitHintRequest.intValue += 1
        }
    }

    // The handler is attached with onPreviewKeyEvent on the root, so it sees each key before the
    // focused child does. Returning false passes the key on to the focused control or panel row.
    val keyHandler: (KeyEvent) -> Boolean = handler@{ event ->
        val state = uiState
        val isTrickKey = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
        // Releasing the held arrow ends trick play at the scrubbed position.
        if (event.type == KeyEventType.KeyUp) {
            // Only the arrow's release while trick play runs is consumed; every other release
            // passes on.
            if (isTrickKey && trickPlaySpeed.intValue > 0) {
                val target = scrubPositionMs.value
                // The seek is relative to where the player actually is: scrubbed to 100 000 ms
                // from 60 000 ms, it seeks +40 000 ms.
                if (target >= 0L) playerViewModel.seekRelativeWithoutShowingControls(target - playerViewModel.player.currentPosition)
                // Volume and playback are both restored, so releasing the arrow plays from the new
                // position even if the film was paused before.
                restoreNormalPlayback(
                    playerViewModel = playerViewModel,
                    trickPlaySpeed = trickPlaySpeed,
                    trickPlayShowsControls = trickPlayShowsControls,
                    trickPlayDirection = trickPlayDirection,
                    trickPlayRate = trickPlayRate,
                    scrubPositionMs = scrubPositionMs,
                    trickPlaySavedPlaybackSpeed = trickPlaySavedPlaybackSpeed,
                    trickPlaySavedVolume = trickPlaySavedVolume,
                    restoreVolume = true,
                    playAfterRestore = true,
                )
                return@handler true
            }
            return@handler false
        }
        // Only key-down events go further; a held key sends more key-downs with a rising repeat
        // count.
        if (event.type != KeyEventType.KeyDown) return@handler false
        // Media keys act whatever is shown, except while locked or choosing where to resume.
        if (!state.isLocked && !state.showResumeChoice) {
            // These keys work even while a panel, an error or the controls are shown, because the
            // check for those comes only afterwards.
            when (event.key) {
                Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> {
                    playerViewModel.togglePlayPause(); return@handler true
                }
                Key.MediaFastForward -> {
                    playerViewModel.seekRelative(VOD_SEEK_STEP_MS); return@handler true
                }
                Key.MediaRewind -> {
                    playerViewModel.seekRelative(-VOD_SEEK_STEP_MS); return@handler true
                }
                // Menu opens the options panel from any unlocked state except the resume choice.
                Key.Menu -> {
                    playerViewModel.openPanel(VodPlayerPanel.MORE); return@handler true
                }
            }
        }
        // These overlays take keys through focus: returning false lets the resume buttons, the
        // retry button or the panel rows handle them.
        if (state.showResumeChoice || state.activePanel != VodPlayerPanel.NONE || state.errorMessage != null) {
            return@handler false
        }
        if (state.isLocked) {
            // While locked every key only reveals the unlock button; OK on it unlocks.
            if (!state.controlsVisible) {
                // The first key while locked with the controls hidden only shows the unlock
                // button, and the key is consumed.
                playerViewModel.showControls()
                return@handler true
            }
            // With the unlock button shown, OK and Enter pass on to it; every other key is
            // consumed so nothing else reacts.
            return@handler event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter
        }
        // Visible controls receive the key through focus, and the interaction is reported to the
        // view model. Because of this, holding an arrow with the controls up moves focus between
        // buttons instead of starting trick play.
        if (state.controlsVisible && trickPlaySpeed.intValue == 0) {
            playerViewModel.registerInteraction()
            return@handler false
        }
        when (event.key) {
            Key.DirectionLeft, Key.DirectionRight -> {
                val direction = if (event.key == Key.DirectionRight) 1 else -1
                // A key-down with repeat count 0 is a single press and seeks 10 s; later key-downs
                // of a held key have counts above 0.
                if (event.nativeKeyEvent.repeatCount > 0) {
                    // A held arrow starts trick play, and each further repeat raises its level.
                    if (trickPlaySpeed.intValue == 0) {
                        // On the first repeat the speed and volume are saved, then the player is
                        // muted and paused at its current position, which becomes the scrub start.
                        trickPlaySavedPlaybackSpeed.value = state.playbackSpeed
                        trickPlaySavedVolume.value = playerViewModel.player.volume
                        trickPlayShowsControls.value = !state.controlsVisible
                        scrubPositionMs.value = playerViewModel.player.currentPosition.coerceAtLeast(0L)
                        playerViewModel.player.volume = 0f
                        playerViewModel.player.pause()
                        playerViewModel.beginScrubPreview(scrubPositionMs.value)
                        if (trickPlayShowsControls.value) playerViewModel.showControls()
                    }
                    // Turning around drops back to level 1 in the new direction, while the speed
                    // and volume saved at the first start are kept.
                    if (trickPlayDirection.intValue != direction) trickPlaySpeed.intValue = 0
                    trickPlayDirection.intValue = direction
                    // Each repeat raises the level by one up to 4, so successive repeats give
                    // levels 1, 2, 3, 4, 4 and so on.
                    trickPlaySpeed.intValue = (trickPlaySpeed.intValue + 1).coerceAtMost(VOD_TRICK_PLAY_MAX_LEVEL)
                    // The rate is 10 × 2^level: level 3 gives 10 000 × 8 / 1 000 = 80.
                    trickPlayRate.floatValue = VOD_TRICK_PLAY_BASE_STEP_MS.toFloat() * (1 shl trickPlaySpeed.intValue) / 1_000f
                } else {
                    // A single press steps 10 s in the arrow's direction.
                    playerViewModel.seekRelativeWithoutShowingControls(direction * VOD_SEEK_STEP_MS)
                }
                true
            }
            // When the controls are hidden, these keys only bring the controls up. The key is
            // consumed, so it does not also press a button.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.DirectionUp, Key.DirectionDown -> {
                playerViewModel.showControls()
                true
            }
            else -> false
        }
    }

    // The root box is itself focusable, giving keys a target while no control is shown.
    // clipToBounds cuts off the zoomed video that vodVideoLayout places beyond the screen edges.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clipToBounds()
            .onPreviewKeyEvent(keyHandler)
            .focusRequester(rootFocusRequester)
            .focusable()
    ) {
        // The box's height sets both the subtitle size and their distance from the bottom.
        val screenHeight = maxHeight
        // The SurfaceView is attached to the player once when it is created and detached on
        // release, so a removed view stops receiving frames.
        AndroidView(
            factory = { viewContext -> SurfaceView(viewContext).also(playerViewModel.player::setVideoSurfaceView) },
            onRelease = { surface -> playerViewModel.player.clearVideoSurfaceView(surface) },
            modifier = Modifier.vodVideoLayout(videoSize.value, uiState.aspectRatioMode),
        )

        // Subtitles stay hidden while they are disabled, even if cues still arrive, and while no
        // cue has text.
        if (!uiState.subtitlesDisabled && cues.value.isNotEmpty()) {
            VodSubtitleText(
                lines = cues.value,
                style = subtitleStyle,
                screenHeightPx = with(LocalDensity.current) { screenHeight.toPx() },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = screenHeight * subtitleStyle.position.bottomPaddingFraction)
            )
        }

        if (uiState.isBuffering || uiState.isRecovering) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.size(44.dp), color = PlayerGoldBright, strokeWidth = 3.dp)
                // The attempt count shows only during recovery and from the first attempt on,
                // written over a fixed 3.
                if (uiState.isRecovering && uiState.recoveryAttempt > 0) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        domVodValue(DomVodTextKey.RECOVERY_ATTEMPT, "${uiState.recoveryAttempt}/3"),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp
                    )
                }
            }
        }

        // Paused with nothing else on top: the film's information.
        val showPauseInfo = uiState.isReady && !uiState.isPlaying && !uiState.showResumeChoice &&
            uiState.activePanel == VodPlayerPanel.NONE && uiState.errorMessage == null && trickPlaySpeed.intValue == 0
        // Pause information appears only when the player is ready and paused, with no resume
        // choice, panel, error or trick play. Trick play pauses the player, so the last condition
        // keeps this card off the scrub indicator.
        if (showPauseInfo) {
            // A blank title from the view model falls back to the title passed in.
            VodPauseInfoPanel(title = uiState.title.ifBlank { title }, info = pauseInfo, modifier = Modifier.align(Alignment.TopStart))
        }

        // The readout stays up for as long as the view model keeps seekFeedbackMs set.
        uiState.seekFeedbackMs?.let { position ->
            Text(
                text = "${formatPlaybackTime(position)} / ${formatPlaybackTime(uiState.durationMs)}",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 48.dp)
                    .background(VodControlBackground, RoundedCornerShape(12.dp))
                    .padding(horizontal = 18.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The indicator is centred over the video while any level is active.
        if (trickPlaySpeed.intValue > 0) {
            VodTrickPlayIndicator(
                playerViewModel = playerViewModel,
                positionMs = scrubPositionMs.value,
                durationMs = uiState.durationMs,
                direction = trickPlayDirection.intValue,
                level = trickPlaySpeed.intValue,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        if (uiState.showResumeBanner) {
            Text(
                text = domVodValue(DomVodTextKey.RESUMED_AT, formatPlaybackTime(uiState.resumePositionMs)),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 40.dp, end = 48.dp)
                    .background(VodControlBackground, RoundedCornerShape(10.dp))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = PlayerGoldBright,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // When locked, only the unlock button shows; when unlocked, the full controls. Neither
        // appears over the resume choice or an error.
        if (uiState.controlsVisible && !uiState.showResumeChoice && uiState.errorMessage == null) {
            if (uiState.isLocked) {
                VodUnlockControl(
                    focusRequester = unlockFocusRequester,
                    onUnlock = DomVodPlayerScreenToggleLock(playerViewModel),
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp)
                )
            } else {
                // During trick play the controls get the scrub position, so their bar follows it
                // instead of the player.
                VodPlayerControls(
                    state = uiState,
                    title = uiState.title.ifBlank { title },
                    isFavorite = isFavorite,
                    scrubPositionMs = scrubPositionMs.value.takeIf { trickPlaySpeed.intValue > 0 },
                    controlFocusRequesters = controlFocusRequesters,
                    onControlFocused = { focusedControl.value = it },
                    onToggleFavorite = {
                        onToggleFavorite()
                        playerViewModel.registerInteraction()
                    },
                    onRewind = { playerViewModel.seekRelative(-VOD_SEEK_STEP_MS) },
                    onPlayPause = playerViewModel::togglePlayPause,
                    onForward = { playerViewModel.seekRelative(VOD_SEEK_STEP_MS) },
                    onNextFormat = { playerViewModel.setAspectRatio(uiState.aspectRatioMode.nextFromFormatButton()) },
                    onMore = { playerViewModel.openPanel(VodPlayerPanel.MORE) },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }

        if (uiState.showResumeChoice) {
            VodResumeChoice(
                resumePositionMs = uiState.resumePositionMs,
                resumeFocusRequester = resumeFocusRequester,
                onResume = playerViewModel::resumeSavedPlayback,
                onRestart = playerViewModel::restartFromBeginning,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // The stored message passes through domVodFailure before it is shown.
        uiState.errorMessage?.let { message ->
            VodErrorPanel(
                message = domVodFailure(message),
                retryFocusRequester = retryFocusRequester,
                onRetry = playerViewModel::retryNow,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // Drawn after the controls, so the panel sits above them at the right edge.
        if (uiState.activePanel != VodPlayerPanel.NONE) {
            VodPlayerSidePanel(
                playerViewModel = playerViewModel,
                uiState = uiState,
                subtitleStyle = subtitleStyle,
                scope = scope,
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }

        // The last child, so the hint draws over everything else.
        AnimatedVisibility(
            visible = showExitHint.value,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
            enter = fadeIn(),
            exit = fadeOut(),
            content = ExitConfirmationHintSlot
        )
    }
}

/**
 * Ends trick play: the scrub preview is released, the saved playback speed put back and, when
 * asked, the saved volume restored and playback resumed. Controls shown only for trick play are
 * hidden again.
 */
internal fun restoreNormalPlayback(
    playerViewModel: VodPlayerViewModel,
    trickPlaySpeed: MutableIntState,
    trickPlayShowsControls: MutableState<Boolean>,
    trickPlayDirection: MutableIntState,
    trickPlayRate: MutableFloatState,
    scrubPositionMs: MutableState<Long>,
    trickPlaySavedPlaybackSpeed: MutableState<Float>,
    trickPlaySavedVolume: MutableState<Float?>,
    restoreVolume: Boolean,
    playAfterRestore: Boolean,
) {
    // The state is cleared first, so the tick loop sees level 0 and stops, and a later key release
    // finds no trick play.
    trickPlaySpeed.intValue = 0
    trickPlayDirection.intValue = 0
    trickPlayRate.floatValue = 0f
    // -1 also keeps a later release from seeking.
    scrubPositionMs.value = -1L
    playerViewModel.endScrubPreview()
    // The playback speed saved at the start is put back even when the volume is not.
    playerViewModel.player.setPlaybackSpeed(trickPlaySavedPlaybackSpeed.value)
    // Callers that skip the volume keep the player's current volume. The saved volume is dropped
    // either way, so the next trick play saves a fresh one.
    if (restoreVolume) trickPlaySavedVolume.value?.let { playerViewModel.player.volume = it }
    trickPlaySavedVolume.value = null
    // The controls are hidden only when trick play brought them up; controls that were already
    // open stay.
    if (trickPlayShowsControls.value) {
        trickPlayShowsControls.value = false
        playerViewModel.hideControls()
    }
    // Playback resumes only on request; the arrow release always asks for it.
    if (playAfterRestore) playerViewModel.player.play()
}

/**
 * "1x" speeds read "1.0x" and "2.0x"; others keep their decimals, so 0.75 reads "0.75x".
 */
internal fun formatSpeed(speed: Float): String =
    if (speed % 1f == 0f) String.format(Locale.US, "%.1fx", speed)
    else speed.toString().trimEnd('0').trimEnd('.') + "x"

/**
 * The sleep timer's state for the options list: the time left while a countdown runs, the "end
 * of movie" choice, or disabled.
 */
@Composable
internal fun sleepTimerStatusText(uiState: VodPlayerState): String = when {
    // End of movie is checked before the countdown.
    uiState.sleepTimerOption.stopAtEndOfMovie -> domPlayerEnumLabel(uiState.sleepTimerOption.label)
    // A timed option with no time left falls through to the disabled label, as does an option with
    // no duration.
    uiState.sleepTimerOption.durationMs != null && uiState.sleepTimerRemainingMs > 0L ->
        domVodValue(DomVodTextKey.TIME_LEFT, formatPlaybackTime(uiState.sleepTimerRemainingMs))
    else -> domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9e")
}

/**
 * The second line of a sleep timer choice; the running choice shows its minutes left (rounded up).
 */
@Composable
internal fun sleepTimerOptionSubtitle(option: VodSleepTimerOption, uiState: VodPlayerState): String = when {
    option == VodSleepTimerOption.OFF -> domVodText(DomVodTextKey.TIMER_OFF_HINT)
    option.stopAtEndOfMovie -> domVodText(DomVodTextKey.TIMER_MOVIE_HINT)
    // Only the running option shows its minutes; other timed options keep the generic hint. Adding
    // 59 999 ms before dividing rounds up: 61 000 ms gives 2, exactly 60 000 ms gives 1, and 1 ms
    // gives 1.
    option == uiState.sleepTimerOption && uiState.sleepTimerRemainingMs > 0L ->
        domVodValue(DomVodTextKey.MINUTES_LEFT, ((uiState.sleepTimerRemainingMs + 59_999L) / 60_000L).toString())
    else -> domVodText(DomVodTextKey.TIMER_DELAY_HINT)
}

/**
 * Moves the panel's focus to the item at focus slot targetIndex (clamped to the panel), scrolling
 * it into view first. The subtitles panel has a heading row after its track choices, so its style
 * rows sit one list row further down than their focus slot.
 */
internal fun requestPanelItemFocus(
    itemCount: Int,
    panelFocusRequesters: List<FocusRequester>,
    panelNavigationScope: CoroutineScope,
    focusedPanelItemIndex: MutableIntState,
    panel: VodPlayerPanel,
    subtitleTrackChoicesCount: Int,
    listState: LazyListState,
    targetIndex: Int,
) {
    // There is nothing to focus on an empty panel or before its requesters exist.
    if (itemCount <= 0 || panelFocusRequesters.isEmpty()) return
    // The clamp uses the smaller of the item count and the requester count, so a requester list of
    // a different length is never indexed past its end. Target 9 with 8 items focuses slot 7.
    val index = targetIndex.coerceIn(0, min(itemCount, panelFocusRequesters.size) - 1)
    // Example: two subtitle tracks give three choices. Slot 3, the first style row, sits at list
    // row 4, after the off row, the two tracks and the sync heading.
    val listIndex = if (panel == VodPlayerPanel.SUBTITLES && index >= subtitleTrackChoicesCount) index + 1 else index
    // The index is recorded before the coroutine runs, so navigation that reads it right away
    // already sees the new slot.
    focusedPanelItemIndex.intValue = index
    panelNavigationScope.launch {
        val info = listState.layoutInfo
        val visible = info.visibleItemsInfo.firstOrNull { it.index == listIndex }
        // Scrolls when the row is not composed or lies only partly inside the viewport.
        if (visible == null || visible.offset < info.viewportStartOffset || visible.offset + visible.size > info.viewportEndOffset) {
            // Scrolls to the row before the target so one row of context stays above it; a target
            // at row 0 scrolls to 0.
            runCatching { listState.scrollToItem((listIndex - 1).coerceAtLeast(0)) }
            // Waits a frame for the scrolled list to compose the row and attach its requester.
            withFrameNanos { }
        }
        // runCatching covers a requester that is still not attached.
        runCatching { panelFocusRequesters[index].requestFocus() }
    }
}

/**
 * One choice of the side panel: a title, an optional second line and a check mark when selected.
 * Focus moves up and down through the given requesters; OK or a click runs onClick.
 */
@Composable
internal fun PanelChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester = FocusRequester.Default,
    downFocusRequester: FocusRequester = FocusRequester.Default,
    enabled: Boolean = true,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusProperties {
                // A disabled row cannot take focus.
                canFocus = enabled
                // FocusRequester.Default leaves that direction to the default focus search;
                // callers pass FocusRequester.Cancel to stop at the end of the list.
                up = upFocusRequester
                down = downFocusRequester
            }
            .onFocusChanged { state ->
                focused = state.isFocused
                // onFocused runs every time the row gains focus, which is how callers keep
                // focusedPanelItemIndex in step with the focused row.
                if (state.isFocused) onFocused()
            }
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) VodPanelFocus else Color.Transparent)
            .border(if (focused) 2.dp else 0.dp, if (focused) PlayerGoldBright else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text column takes the width the check mark leaves, so long titles end in an ellipsis
        // and the mark keeps its place.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = if (enabled) Color.White else Color.White.copy(alpha = 0.4f),
                fontSize = 16.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank subtitle adds no second line.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = PlayerGoldBright, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * "Press Back again to leave", shown after a first Back with nothing else to close.
 */
@Composable
internal fun ExitConfirmationHint() {
    Text(
        text = domPlayerText(DomPlayerTextKey.EXIT_HINT),
        modifier = Modifier
            .background(VodControlBackground, RoundedCornerShape(20.dp))
            .border(1.dp, PlayerGoldBright.copy(alpha = 0.5f), RoundedCornerShape(20.dp))
            .padding(horizontal = 20.dp, vertical = 10.dp),
        color = Color.White,
        fontSize = 15.sp
    )
}

/**
 * 65 s reads "01:05"; from one hour on the hours are shown, so 3 725 s reads "1:02:05". A negative
 * time reads as zero.
 */
private fun formatPlaybackTime(positionMs: Long): String {
    // Milliseconds are cut off, not rounded: 59 999 ms reads 00:59.
    val totalSeconds = positionMs.coerceAtLeast(0L) / 1_000L
    val hours = totalSeconds / 3_600L
    // Minutes are counted within the hour, so they never pass 59 once hours are shown.
    val minutes = totalSeconds % 3_600L / 60L
    val seconds = totalSeconds % 60L
    // Locale.ROOT keeps the digits ASCII whatever the device language.
    return if (hours > 0L) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
    else String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
}

/**
 * Sizes the video surface in the screen: FIT keeps the whole picture (bars), ZOOM covers the
 * screen (cropped), FILL stretches to it. Before the video size is known the surface fills the
 * screen.
 */
private fun Modifier.vodVideoLayout(videoSize: VideoSize, mode: VodAspectRatioMode): Modifier = layout { measurable, constraints ->
    val boxWidth = constraints.maxWidth
    val boxHeight = constraints.maxHeight
    // The picture's shape takes non-square pixels into account: 1440 × 1080 with a pixel ratio of
    // 4/3 gives 1920 / 1080 ≈ 1.78.
    val aspect = if (videoSize.width > 0 && videoSize.height > 0) {
        videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    } else {
        0f
    }
    // An unknown size, or FILL, takes the box exactly and stretches the picture.
    val (width, height) = if (aspect <= 0f || mode == VodAspectRatioMode.FILL) {
        boxWidth to boxHeight
    } else {
        // The scale is the video's height in pixels; the height that matches the box width is
        // boxWidth / aspect. ZOOM takes the larger of that and the box height, FIT the smaller. A
        // 1.78 video in a 1920 × 1200 box gets 1080 for FIT (1920 × 1080) and 1200 for ZOOM (about
        // 2133 × 1200).
        val scale = if (mode == VodAspectRatioMode.ZOOM) {
            max(boxWidth / aspect, boxHeight.toFloat())
        } else {
            min(boxWidth / aspect, boxHeight.toFloat())
        }
        (scale * aspect).roundToInt() to scale.roundToInt()
    }
    // Under ZOOM the fixed constraints can exceed the box, while the size reported below stays the
    // box's.
    val placeable = measurable.measure(Constraints.fixed(width, height))
    layout(boxWidth, boxHeight) {
        // Centring places FIT at y = 60 in the example above, leaving bars at top and bottom. ZOOM
        // lands at x ≈ -106, and the root's clipToBounds cuts off the overflow.
        placeable.place((boxWidth - width) / 2, (boxHeight - height) / 2)
    }
}

/**
 * Draws the cue lines centred as one text block, styled from the subtitle settings.
 */
@Composable
private fun VodSubtitleText(
    lines: List<String>,
    style: VodSubtitleStyleSettings,
    screenHeightPx: Float,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    // The size follows the screen height, not density: the text size's fraction of the height in
    // pixels is turned into sp, so subtitles keep the same share of the screen on any display.
    val fontSize = with(density) { (screenHeightPx * style.textSize.fractionalSize).toSp() }
    val textColor = when (style.textColor) {
        VodSubtitleTextColor.WHITE -> Color.White
        VodSubtitleTextColor.YELLOW -> Color(0xFFFFE14D)
    }
    val background = when (style.background) {
        VodSubtitleBackground.NONE -> Color.Transparent
        VodSubtitleBackground.SOFT -> Color.Black.copy(alpha = 0.45f)
        VodSubtitleBackground.BLACK -> Color.Black.copy(alpha = 0.85f)
    }
    val shadow = when (style.edge) {
        // The shadow is offset down and right. The outline has no offset and a wider blur, so it
        // rings every glyph.
        VodSubtitleEdge.SHADOW -> Shadow(Color.Black, androidx.compose.ui.geometry.Offset(2f, 2f), 4f)
        VodSubtitleEdge.OUTLINE -> Shadow(Color.Black, androidx.compose.ui.geometry.Offset.Zero, 6f)
        VodSubtitleEdge.NONE -> null
    }
    // All lines go into one Text joined by newlines, so a single background box wraps them.
    Text(
        text = lines.joinToString("\n"),
        modifier = modifier
            .padding(horizontal = 48.dp)
            .background(background, RoundedCornerShape(6.dp))
            .padding(horizontal = 12.dp, vertical = 4.dp),
        style = TextStyle(color = textColor, fontSize = fontSize, shadow = shadow, textAlign = TextAlign.Center, fontWeight = FontWeight.Medium)
    )
}

/**
 * A card at the top left with the poster and the film's facts; every piece is left out when it is
 * blank.
 */
@Composable
private fun VodPauseInfoPanel(title: String, info: VodPauseInfo, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .padding(start = 56.dp, top = 48.dp, end = 56.dp)
            .background(VodControlBackground, RoundedCornerShape(16.dp))
            .padding(18.dp)
            .width(760.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        if (info.posterUrl.isNotBlank()) {
            AsyncImage(
                model = info.posterUrl,
                contentDescription = title,
                modifier = Modifier.width(120.dp).height(180.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Blank facts are dropped before joining, and the star is added only to a rating that
            // has text. A release of 2020, a genre of Drama and a rating of 7.5 with no duration
            // read 2020 • Drama • ★ 7.5.
            val facts = listOf(info.releaseDate, info.duration, info.genre, info.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty())
                .filter { it.isNotBlank() }
            if (facts.isNotEmpty()) Text(facts.joinToString(" • "), color = PlayerGoldBright, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (info.synopsis.isNotBlank()) Text(info.synopsis, color = Color.White.copy(alpha = 0.8f), fontSize = 14.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            if (info.director.isNotBlank()) Text(info.director, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (info.cast.isNotBlank()) Text(info.cast, color = Color.White.copy(alpha = 0.65f), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The centred trick play card: the preview frame when the view model has a preview player, then
 * the direction, the level and the scrub time.
 */
@Composable
private fun VodTrickPlayIndicator(
    playerViewModel: VodPlayerViewModel,
    positionMs: Long,
    durationMs: Long,
    direction: Int,
    level: Int,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(VodControlBackground, RoundedCornerShape(14.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The muted preview player shows the frame at the scrub position.
        val previewPlayer = playerViewModel.scrubPreviewPlayer
        // Without a preview player, only the icon and the time are shown.
        if (previewPlayer != null) {
            AndroidView(
                factory = { viewContext -> SurfaceView(viewContext).also(previewPlayer::setVideoSurfaceView) },
                onRelease = { surface -> previewPlayer.clearVideoSurfaceView(surface) },
                modifier = Modifier.width(320.dp).height(180.dp).clip(RoundedCornerShape(8.dp))
            )
            Spacer(Modifier.height(8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (direction < 0) Icons.Filled.FastRewind else Icons.Filled.FastForward,
                contentDescription = null,
                tint = PlayerGoldBright,
                modifier = Modifier.size(26.dp)
            )
            Spacer(Modifier.width(8.dp))
            // The multiplier is 2^level, so level 1 reads x2 and level 4 reads x16.
            Text(
                "x${1 shl level}  ${formatPlaybackTime(positionMs)} / ${formatPlaybackTime(durationMs)}",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun VodUnlockControl(focusRequester: FocusRequester, onUnlock: () -> Unit, modifier: Modifier = Modifier) {
    VodRoundButton(
        icon = Icons.Filled.Lock,
        label = domPlayerText(DomPlayerTextKey.UNLOCK),
        focusRequester = focusRequester,
        onFocused = {},
        onClick = onUnlock,
        modifier = modifier,
        showLabel = true
    )
}

/**
 * The full controls overlay: the title at the top, and at the bottom a bar with progress, times
 * and the six round buttons.
 */
@Composable
private fun VodPlayerControls(
    state: VodPlayerState,
    title: String,
    isFavorite: Boolean,
    scrubPositionMs: Long?,
    controlFocusRequesters: Map<PlayerControlFocus, FocusRequester>,
    onControlFocused: (PlayerControlFocus) -> Unit,
    onToggleFavorite: () -> Unit,
    onRewind: () -> Unit,
    onPlayPause: () -> Unit,
    onForward: () -> Unit,
    onNextFormat: () -> Unit,
    onMore: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 56.dp, top = 36.dp, end = 56.dp),
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(shadow = Shadow(Color.Black, androidx.compose.ui.geometry.Offset(1f, 2f), 6f))
        )
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 28.dp)
                .background(VodControlBackground, PlayerBottomNotchShape())
                .padding(horizontal = 24.dp, vertical = 16.dp)
        ) {
            // During trick play the bar and the time follow the scrub position.
            val position = scrubPositionMs ?: state.currentPositionMs
            // With a known duration the fill is position / duration, clamped to 0..1, so 30 min of
            // 2 h gives 0.25. Otherwise state.progress is used as it is.
            val progress = if (state.durationMs > 0L) (position.toFloat() / state.durationMs).coerceIn(0f, 1f) else state.progress
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White.copy(alpha = 0.18f))
            ) {
                // The buffered fill is drawn first and the progress over it, both from the left.
                // At 40 % buffered and 25 % played, the bar is gold up to 25 % and lighter white
                // up to 40 %.
                Box(Modifier.fillMaxHeight().fillMaxWidth(state.bufferedPercentage.coerceIn(0, 100) / 100f).background(Color.White.copy(alpha = 0.3f)))
                Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(PlayerGoldBright))
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth()) {
                Text(formatPlaybackTime(position), color = Color.White, fontSize = 14.sp)
                Spacer(Modifier.weight(1f))
                Text(domVodValue(DomVodTextKey.TOTAL_DURATION, formatPlaybackTime(state.durationMs)), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // List order is the on-screen left-to-right order, and so the order in which focus
                // walks with Left and Right.
                val controls = listOf(
                    Triple(PlayerControlFocus.FAVORITE, if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, onToggleFavorite),
                    Triple(PlayerControlFocus.REWIND, Icons.Filled.FastRewind, onRewind),
                    Triple(PlayerControlFocus.PLAY_PAUSE, if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, onPlayPause),
                    Triple(PlayerControlFocus.FORWARD, Icons.Filled.FastForward, onForward),
                    Triple(PlayerControlFocus.DISPLAY, Icons.Filled.AspectRatio, onNextFormat),
                    Triple(PlayerControlFocus.MORE, Icons.Filled.MoreVert, onMore),
                )
                // highlighted tints the favourite heart while the film is a favourite; the focus
                // tint still takes precedence.
                controls.forEach { (control, icon, action) ->
                    VodRoundButton(
                        icon = icon,
                        label = controlLabel(control, state, isFavorite),
                        focusRequester = controlFocusRequesters.getValue(control),
                        onFocused = { onControlFocused(control) },
                        onClick = action,
                        highlighted = control == PlayerControlFocus.FAVORITE && isFavorite
                    )
                }
            }
        }
    }
}

/**
 * The label appears under the focused button and serves as its content description.
 */
@Composable
private fun controlLabel(control: PlayerControlFocus, state: VodPlayerState, isFavorite: Boolean): String = when (control) {
    PlayerControlFocus.FAVORITE -> if (isFavorite) domText(LocalDomLanguageController.current.language, DomTextKey.REMOVE_FROM_FAVORITES)
        else domText(LocalDomLanguageController.current.language, DomTextKey.ADD_TO_FAVORITES)
    // Derived from the seek step: 10 000 ms gives -10 s.
    PlayerControlFocus.REWIND -> "-${VOD_SEEK_STEP_MS / 1_000L} s"
    PlayerControlFocus.PLAY_PAUSE -> domPlayerText(if (state.isPlaying) DomPlayerTextKey.PAUSE else DomPlayerTextKey.PLAY)
    PlayerControlFocus.FORWARD -> "+${VOD_SEEK_STEP_MS / 1_000L} s"
    PlayerControlFocus.DISPLAY -> domPlayerEnumLabel(state.aspectRatioMode.label)
    PlayerControlFocus.MORE -> domPlayerText(DomPlayerTextKey.OPTIONS)
}

/**
 * A round 56 dp icon button whose label appears under it while it is focused, or always when
 * showLabel is set.
 */
@Composable
private fun VodRoundButton(
    icon: ImageVector,
    label: String,
    focusRequester: FocusRequester,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    showLabel: Boolean = false,
) {
    var focused by remember { mutableStateOf(false) }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // The requester and the focus observer come before clickable, which supplies the focus
        // target they attach to. The clip comes before the background so the fill is round.
        Box(
            modifier = Modifier
                .size(56.dp)
                .focusRequester(focusRequester)
                .onFocusChanged { state ->
                    focused = state.isFocused
                    if (state.isFocused) onFocused()
                }
                .clip(CircleShape)
                .background(if (focused) PlayerGoldBright else Color.White.copy(alpha = 0.12f))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                icon,
                contentDescription = label,
                tint = when {
                    // Focus takes precedence over highlight: a focused favourite turns black on
                    // gold instead of red.
                    focused -> Color.Black
                    highlighted -> Color(0xFFFF4B5C)
                    else -> Color.White
                },
                modifier = Modifier.size(30.dp)
            )
        }
        if (focused || showLabel) {
            Spacer(Modifier.height(4.dp))
            Text(label, color = Color.White, fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * A card offering to resume at the saved time or restart. The first button takes its requester
 * from the screen, so the screen's focus effect can land on it.
 */
@Composable
private fun VodResumeChoice(
    resumePositionMs: Long,
    resumeFocusRequester: FocusRequester,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val restartFocusRequester = remember { FocusRequester() }
    Column(
        modifier = modifier
            .background(VodPanelBackground, RoundedCornerShape(18.dp))
            .border(1.dp, PlayerGoldBright.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            domVodValue(DomVodTextKey.LAST_POSITION, formatPlaybackTime(resumePositionMs)),
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            VodRoundButton(
                icon = Icons.Filled.PlayArrow,
                label = domPlayerText(DomPlayerTextKey.RESUME),
                focusRequester = resumeFocusRequester,
                onFocused = {},
                onClick = onResume,
                modifier = Modifier.focusProperties { right = restartFocusRequester },
                showLabel = true
            )
            VodRoundButton(
                icon = Icons.Filled.Refresh,
                label = domPlayerText(DomPlayerTextKey.RESTART),
                focusRequester = restartFocusRequester,
                onFocused = {},
                onClick = onRestart,
                showLabel = true
            )
        }
    }
}

/**
 * An error card with a heading, the message and a retry button that the screen focuses through
 * retryFocusRequester.
 */
@Composable
private fun VodErrorPanel(message: String, retryFocusRequester: FocusRequester, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .background(VodPanelBackground, RoundedCornerShape(18.dp))
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(domPlayerText(DomPlayerTextKey.PLAYBACK_ERROR), color = Color(0xFFFF6B6B), fontSize = 16.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(8.dp))
        Text(message, color = Color.White, fontSize = 16.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(18.dp))
        VodRoundButton(
            icon = Icons.Filled.Refresh,
            label = domText(LocalDomLanguageController.current.language, DomTextKey.RETRY),
            focusRequester = retryFocusRequester,
            onFocused = {},
            onClick = onRetry,
            showLabel = true
        )
    }
}

/**
 * The side panel of the open VodPlayerPanel: a heading with its close button, then the panel's
 * choices in a list whose Up/Down go through PanelListNavigationHandler.
 */
@Composable
private fun VodPlayerSidePanel(
    playerViewModel: VodPlayerViewModel,
    uiState: VodPlayerState,
    subtitleStyle: VodSubtitleStyleSettings,
    scope: CoroutineScope,
    modifier: Modifier = Modifier,
) {
    val language = LocalDomLanguageController.current.language
    val panel = uiState.activePanel
    val closeFocusRequester = remember { FocusRequester() }
    // Keyed on the panel, so switching panels starts at slot 0 with the list scrolled to the top.
    val focusedPanelItemIndex = remember(panel) { mutableIntStateOf(0) }
    val listState = remember(panel) { LazyListState() }

    val moreOptions = listOf(
        domPlayerText(DomPlayerTextKey.AUDIO_TRACK),
        domPlayerText(DomPlayerTextKey.SUBTITLES),
        domPlayerText(DomPlayerTextKey.SPEED),
        domPlayerText(DomPlayerTextKey.ASPECT_RATIO),
        domPlayerText(DomPlayerTextKey.OPTIMIZATION),
        domPlayerText(DomPlayerTextKey.LOCK),
        domPlayerText(DomPlayerTextKey.SLEEP),
        domPlayerText(DomPlayerTextKey.STREAM_INFO),
    )
    val displayModes = VodAspectRatioMode.entries.toList()
    val sleepTimerOptions = VodSleepTimerOption.entries.toList()
    // Subtitle focus slots: "disabled", then one a track, then the six style rows.
    val subtitleTrackChoicesCount = uiState.subtitleTracks.size + 1
    val firstStyleIndex = subtitleTrackChoicesCount
    val styleRows = vodSubtitleStyleRows(playerViewModel, uiState, subtitleStyle)

    // Only focusable rows are counted; the subtitles heading and the technical rows are not.
    val panelItemCount = when (panel) {
        VodPlayerPanel.MORE -> moreOptions.size
        VodPlayerPanel.AUDIO -> uiState.audioTracks.size
        VodPlayerPanel.SUBTITLES -> subtitleTrackChoicesCount + styleRows.size
        VodPlayerPanel.SPEED -> VOD_PLAYBACK_SPEEDS.size
        VodPlayerPanel.DISPLAY -> displayModes.size
        VodPlayerPanel.SLEEP_TIMER -> sleepTimerOptions.size
        // The technical panel has no focus slots; its rows only display values.
        VodPlayerPanel.TECHNICAL, VodPlayerPanel.NONE -> 0
    }
    // The requesters are rebuilt when the panel or its row count changes, for example when tracks
    // arrive while the panel is open.
    val panelFocusRequesters = remember(panel, panelItemCount) { List(panelItemCount) { FocusRequester() } }
    // The current choice gets the focus when the panel opens.
    val initialIndex = when (panel) {
        // A track counts as current if its id matches the selection or it reports itself selected.
        // No match gives -1, which the coercion below turns into slot 0.
        VodPlayerPanel.AUDIO -> uiState.audioTracks.indexOfFirst { it.id == uiState.selectedAudioTrackId || it.isSelected }
        // Tracks sit one slot after the off row, so a match at track 0 is slot 1; an unknown id
        // gives -1 + 1 = 0, the off row.
        VodPlayerPanel.SUBTITLES -> if (uiState.subtitlesDisabled || uiState.selectedSubtitleTrackId == null) 0
            else uiState.subtitleTracks.indexOfFirst { it.id == uiState.selectedSubtitleTrackId } + 1
        // Exact Float match: a speed of 1.1 would find nothing and start focus on 0.5x.
        VodPlayerPanel.SPEED -> VOD_PLAYBACK_SPEEDS.indexOf(uiState.playbackSpeed)
        VodPlayerPanel.DISPLAY -> displayModes.indexOf(uiState.aspectRatioMode)
        VodPlayerPanel.SLEEP_TIMER -> sleepTimerOptions.indexOf(uiState.sleepTimerOption)
        else -> 0
    }.coerceAtLeast(0)
    // Runs when the panel or its row count changes, waiting a frame for the rows' requesters to
    // attach.
    LaunchedEffect(panel, panelItemCount) {
        withFrameNanos { }
        if (panelItemCount > 0) {
            requestPanelItemFocus(panelItemCount, panelFocusRequesters, scope, focusedPanelItemIndex, panel, subtitleTrackChoicesCount, listState, initialIndex)
        } else {
            // With no rows, as in the technical panel or an empty audio list, the close button
            // takes focus.
            runCatching { closeFocusRequester.requestFocus() }
        }
    }

    val (panelTitle, panelHint) = when (panel) {
        VodPlayerPanel.AUDIO -> domPlayerText(DomPlayerTextKey.AUDIO_TRACKS) to domPlayerText(DomPlayerTextKey.AUDIO_HINT)
        VodPlayerPanel.SUBTITLES -> domPlayerText(DomPlayerTextKey.SUBTITLES) to domPlayerText(DomPlayerTextKey.SUBTITLE_HINT)
        VodPlayerPanel.SPEED -> domPlayerText(DomPlayerTextKey.SPEED) to domPlayerText(DomPlayerTextKey.SPEED_HINT)
        VodPlayerPanel.DISPLAY -> domPlayerText(DomPlayerTextKey.ASPECT_RATIO) to domPlayerText(DomPlayerTextKey.DISPLAY_HINT)
        VodPlayerPanel.SLEEP_TIMER -> domPlayerText(DomPlayerTextKey.SLEEP) to domPlayerText(DomPlayerTextKey.SLEEP_HINT)
        VodPlayerPanel.TECHNICAL -> domPlayerText(DomPlayerTextKey.STREAM_INFO) to domVodText(DomVodTextKey.TECHNICAL_HINT)
        else -> domPlayerText(DomPlayerTextKey.QUICK_SETTINGS) to domPlayerText(DomPlayerTextKey.PLAYER_HINT)
    }

    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(430.dp)
            .background(VodPanelBackground)
            .padding(horizontal = 18.dp, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(panelTitle.uppercase(), color = PlayerGoldBright, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
                Text(panelHint, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, maxLines = 2)
            }
            var closeFocused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .focusRequester(closeFocusRequester)
                    .focusProperties { down = panelFocusRequesters.firstOrNull() ?: FocusRequester.Default }
                    .onFocusChanged { closeFocused = it.isFocused }
                    .clip(CircleShape)
                    .background(if (closeFocused) PlayerGoldBright else Color.White.copy(alpha = 0.1f))
                    .clickable(onClick = playerViewModel::closePanel),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Close, domText(language, DomTextKey.CLOSE), tint = if (closeFocused) Color.Black else Color.White)
            }
        }
        Spacer(Modifier.height(14.dp))
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .onPreviewKeyEvent(
                    PanelListNavigationHandler(
                        panelItemCount = panelItemCount,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        panelFocusRequesters = panelFocusRequesters,
                        panelNavigationScope = scope,
                        panel = panel,
                        subtitleTrackChoicesCount = subtitleTrackChoicesCount,
                        panelListState = listState,
                        closeFocusRequester = closeFocusRequester,
                    )
                )
        ) {
            when (panel) {
                VodPlayerPanel.MORE -> {
                    val content = PlayerSidePanelOptionContent(
                        items = moreOptions,
                        uiState = uiState,
                        language = language,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        moreOptions = moreOptions,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onMoreOptionActivated = {},
                        onOpenPanel = playerViewModel::openPanel,
                        onTogglePlaybackOptimization = playerViewModel::togglePlaybackOptimization,
                        onToggleLock = DomVodPlayerScreenToggleLock(playerViewModel),
                    )
                    // The rows are keyed by position, from more-0 to more-7.
                    items(
                        count = moreOptions.size,
                        key = PlayerSidePanelTrackKey({ index, _ -> "more-$index" }, moreOptions),
                        contentType = PlayerSidePanelItemContentTypes(moreOptions)
                    ) { index -> content(this, index) }
                }
                VodPlayerPanel.AUDIO -> {
                    // The note is not a focus slot, so with no tracks the close button keeps
                    // focus.
                    if (uiState.audioTracks.isEmpty()) {
                        item { VodPanelNote(domPlayerText(DomPlayerTextKey.NO_AUDIO_TRACK)) }
                    }
                    val content = PlayerSidePanelAudioTrackContent(
                        items = uiState.audioTracks,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onAudioTrack = playerViewModel::selectAudioTrack,
                    )
                    items(
                        count = uiState.audioTracks.size,
                        key = PlayerSidePanelAudioTrackKey({ _, track -> track.id }, uiState.audioTracks),
                        contentType = PlayerSidePanelTrackContentType(uiState.audioTracks)
                    ) { index -> content(this, index) }
                }
                VodPlayerPanel.SUBTITLES -> {
                    // The off row is slot 0: Up goes to the close button and Down to slot 1, which
                    // always exists because the six style rows follow.
                    item(key = "subtitles-off") {
                        PanelChoiceRow(
                            title = domPlayerLabel(DomPlayerTextKey.DISABLED, "D\u00e9sactiv\u00e9s"),
                            subtitle = if (uiState.subtitleTracks.isEmpty()) domPlayerText(DomPlayerTextKey.NO_SUBTITLE_TRACK) else "",
                            selected = uiState.subtitlesDisabled || uiState.selectedSubtitleTrackId == null,
                            focusRequester = panelFocusRequesters[0],
                            upFocusRequester = closeFocusRequester,
                            downFocusRequester = panelFocusRequesters.getOrElse(1) { FocusRequester.Cancel },
                            enabled = true,
                            onFocused = { focusedPanelItemIndex.intValue = 0 },
                            onClick = playerViewModel::disableSubtitles
                        )
                    }
                    val trackContent = TrackPanelItem(
                        items = uiState.subtitleTracks,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        subtitleTrackChoicesCount = subtitleTrackChoicesCount,
                        firstStyleIndex = firstStyleIndex,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onSubtitleTrack = playerViewModel::selectSubtitleTrack,
                    )
                    items(
                        count = uiState.subtitleTracks.size,
                        key = TrackItemKey({ _, track -> track.id }, uiState.subtitleTracks),
                        contentType = TrackItemContentType(uiState.subtitleTracks)
                    ) { index -> trackContent(this, index) }
                    // The sync heading is a list row without a focus slot, which is why each style
                    // row sits one list row below its slot number.
                    item(key = "subtitles-sync", content = SyncSettingsSlot)
                    items(count = styleRows.size, key = { index -> "subtitles-style-$index" }) { index ->
                        val row = styleRows[index]
                        // Example: with 2 tracks, style row 0 is slot 3. Up goes to slot 2, the
                        // last track, and Down from the last style row is cancelled.
                        val slot = firstStyleIndex + index
                        PanelChoiceRow(
                            title = row.title,
                            subtitle = row.value,
                            selected = false,
                            focusRequester = panelFocusRequesters[slot],
                            upFocusRequester = panelFocusRequesters[slot - 1],
                            downFocusRequester = panelFocusRequesters.getOrElse(slot + 1) { FocusRequester.Cancel },
                            enabled = true,
                            onFocused = { focusedPanelItemIndex.intValue = slot },
                            onClick = { row.onStep(1) },
                            // Left and Right step the value back and forth.
                            modifier = Modifier.onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                // Left steps back and Right steps forward; OK also steps forward,
                                // through onClick.
                                when (event.key) {
                                    Key.DirectionLeft -> { row.onStep(-1); true }
                                    Key.DirectionRight -> { row.onStep(1); true }
                                    else -> false
                                }
                            }
                        )
                    }
                }
                VodPlayerPanel.SPEED -> {
                    val content = SpeedPanelItem(
                        items = VOD_PLAYBACK_SPEEDS,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        speeds = VOD_PLAYBACK_SPEEDS,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onSpeed = playerViewModel::setPlaybackSpeed,
                    )
                    items(
                        count = VOD_PLAYBACK_SPEEDS.size,
                        key = SpeedPanelItemKey({ _, speed -> "speed-$speed" }, VOD_PLAYBACK_SPEEDS),
                        contentType = SpeedPanelItemType(VOD_PLAYBACK_SPEEDS)
                    ) { index -> content(this, index) }
                }
                VodPlayerPanel.DISPLAY -> {
                    val content = AspectRatioPanelItem(
                        items = displayModes,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        displayModes = displayModes,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onAspectRatio = playerViewModel::setAspectRatio,
                    )
                    items(
                        count = displayModes.size,
                        key = AspectRatioPanelItemKey({ _, mode -> mode }, displayModes),
                        contentType = AspectRatioPanelItemType(displayModes)
                    ) { index -> content(this, index) }
                }
                VodPlayerPanel.SLEEP_TIMER -> {
                    val content = PlayerSidePanelSleepTimerItem(
                        items = sleepTimerOptions,
                        uiState = uiState,
                        panelFocusRequesters = panelFocusRequesters,
                        closeFocusRequester = closeFocusRequester,
                        sleepTimerOptions = sleepTimerOptions,
                        focusedPanelItemIndex = focusedPanelItemIndex,
                        onSleepTimer = playerViewModel::setSleepTimer,
                    )
                    items(
                        count = sleepTimerOptions.size,
                        key = DisplayPanelItemKey({ _, option -> option }, sleepTimerOptions),
                        contentType = DisplayPanelItemType(sleepTimerOptions)
                    ) { index -> content(this, index) }
                }
                VodPlayerPanel.TECHNICAL -> {
                    val info = uiState.technicalInfo
                    // Label and value pairs: the buffer row shows uiState.bufferedPercentage, and
                    // the rest come from technicalInfo.
                    val rows = listOf(
                        DomPlayerTextKey.RESOLUTION to info.resolution,
                        DomPlayerTextKey.VIDEO_CODEC to info.videoCodec,
                        DomPlayerTextKey.AUDIO_CODEC to info.audioCodec,
                        DomPlayerTextKey.FRAME_RATE to info.frameRate,
                        DomPlayerTextKey.BITRATE to info.bitrate,
                        DomPlayerTextKey.AUDIO_CHANNELS to info.audioChannels,
                        DomPlayerTextKey.BUFFER to "${uiState.bufferedPercentage} %",
                    )
                    // Plain rows without focus requesters, so focus in this panel stays on the
                    // close button.
                    items(count = rows.size) { index ->
                        val (key, value) = rows[index]
                        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 9.dp)) {
                            Text(domPlayerText(key), color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, modifier = Modifier.weight(1f))
                            Text(domPlayerEnumLabel(value), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                VodPlayerPanel.NONE -> Unit
            }
        }
    }
}

@Composable
private fun VodPanelNote(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.padding(14.dp))
}

/**
 * One subtitle setting of the subtitles panel; onStep(+1/-1) moves to the next or previous value.
 */
private class VodSubtitleStyleRow(val title: String, val value: String, val onStep: (Int) -> Unit)

/**
 * Builds the six style rows in slot order, each with its current value text and a step action.
 */
@Composable
private fun vodSubtitleStyleRows(
    playerViewModel: VodPlayerViewModel,
    uiState: VodPlayerState,
    style: VodSubtitleStyleSettings,
): List<VodSubtitleStyleRow> {
    val language = LocalDomLanguageController.current.language
    /**
     * step stops at the ends: from the last offset, +1 stays on it.
     */
    fun <T : Enum<T>> step(values: List<T>, current: T, delta: Int): T =
        values[(values.indexOf(current) + delta).coerceIn(0, values.lastIndex)]
    /**
     * cycle wraps around with floorMod: with 3 values, index 0 − 1 = −1 mod 3 = 2, the last value.
     */
    fun <T : Enum<T>> cycle(values: List<T>, current: T, delta: Int): T =
        values[Math.floorMod(values.indexOf(current) + delta, values.size)]
    return listOf(
        // The offset stops at its ends, so Left keeps advancing and Right keeps delaying.
        VodSubtitleStyleRow(domVodText(DomVodTextKey.TIME_OFFSET), domPlayerEnumLabel(uiState.subtitleOffset.label)) { delta ->
            playerViewModel.setSubtitleOffset(step(VodSubtitleOffset.entries, uiState.subtitleOffset, delta))
        },
        VodSubtitleStyleRow(domText(language, DomTextKey.SUBTITLE_TEXT_SIZE_LABEL), domPlayerEnumLabel(style.textSize.label)) { delta ->
            playerViewModel.setSubtitleTextSize(cycle(VodSubtitleTextSize.entries, style.textSize, delta))
        },
        VodSubtitleStyleRow(domText(language, DomTextKey.SUBTITLE_TEXT_COLOR_LABEL), domPlayerEnumLabel(style.textColor.label)) { delta ->
            playerViewModel.setSubtitleTextColor(cycle(VodSubtitleTextColor.entries, style.textColor, delta))
        },
        VodSubtitleStyleRow(domText(language, DomTextKey.SUBTITLE_BACKGROUND_LABEL), domPlayerEnumLabel(style.background.label)) { delta ->
            playerViewModel.setSubtitleBackground(cycle(VodSubtitleBackground.entries, style.background, delta))
        },
        VodSubtitleStyleRow(domText(language, DomTextKey.SUBTITLE_EDGE_LABEL), domPlayerEnumLabel(style.edge.label)) { delta ->
            playerViewModel.setSubtitleEdge(cycle(VodSubtitleEdge.entries, style.edge, delta))
        },
        VodSubtitleStyleRow(domText(language, DomTextKey.SUBTITLE_POSITION_LABEL), domPlayerEnumLabel(style.position.label)) { delta ->
            playerViewModel.setSubtitlePosition(cycle(VodSubtitlePosition.entries, style.position, delta))
        },
    )
}
