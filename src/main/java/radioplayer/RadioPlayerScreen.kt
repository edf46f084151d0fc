/*
 * Plays a list of radio stations through one ExoPlayer and draws a full-screen player around it
 * that is driven by remote-control keys. The entry composable holds its state as shared state
 * objects. RadioPlayerListener writes the buffering, playing, error, title and bitrate values into
 * them. A load effect keyed on the station index and a retry token resolves the stream URL and
 * prepares the player, waiting with exponential backoff when retryAttempt is above zero; key
 * handlers and layout callbacks change the index or bump the token. Key events reach
 * ScreenKeyHandler and handleKey at the root before any focused row or button gets them. The
 * private layout overload arranges the station list, the main stage and the footer, links them
 * with FocusRequesters, and stacks an options modal and a black protection overlay on top.
 */
package radioplayer

import android.content.Context
import android.media.AudioManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.miberix.miberix.Playlist
import com.miberix.miberix.XtreamRadio
import com.miberix.miberix.domStreamLabel
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.miberix.miberix.R
import androidx.compose.foundation.layout.size
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.miberix.miberix.DomTextKey
import com.miberix.miberix.domRadioQualityText
import com.miberix.miberix.domUiLabel
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import coil.compose.AsyncImage
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sin
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import com.miberix.miberix.DomPlayerTextKey
import com.miberix.miberix.domPlayerLabel
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusState
import com.miberix.miberix.premiumDialogCard
import com.miberix.miberix.premiumDialogFocusBorder
import com.miberix.miberix.premiumDialogLightViolet
import com.miberix.miberix.premiumDialogViolet
import androidx.compose.ui.graphics.StrokeJoin
import kotlin.math.PI
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import com.miberix.miberix.formatDomCurrentTime
import com.miberix.miberix.forXtreamApiRequest
import com.miberix.miberix.xtreamMediaStreamUrl
import androidx.compose.runtime.State
import kotlin.math.cos
import com.miberix.miberix.DomAppLanguage
import com.miberix.miberix.DomCommonTextKey
import com.miberix.miberix.LocalDomLanguageController
import com.miberix.miberix.PremiumDialogTitleDivider
import com.miberix.miberix.domCommonText
import com.miberix.miberix.domPlayerEnumLabel
import com.miberix.miberix.domPlayerText
import com.miberix.miberix.domPlayerValue
import com.miberix.miberix.domText
import com.miberix.miberix.premiumDialogSurface
import com.miberix.miberix.rememberPremiumDialogShape

private const val FOOTER_WAVE_BAR_COUNT = 72
private const val MAIN_WAVE_BAR_COUNT = 64
private const val MAX_AUTOMATIC_RETRY = 4

/**
 * Colors are written as 0xAARRGGBB, so an entry whose leading byte is below FF, such as
 * RadioPanel, RadioPanelBorder or the softer white variants, is drawn partly transparent over
 * whatever lies behind it.
 */
private val RadioNight = Color(0xFF030816)
private val RadioNavy = Color(0xFF071225)
private val RadioPanel = Color(0xD90B1325)
private val RadioPanelBorder = Color(0x4D9EA8C0)
private val RadioPurple = Color(0xFF965EFF)
private val RadioPurpleBright = Color(0xFFBD8EFF)
private val RadioGold = Color(0xFFD5AD62)
private val RadioGoldBright = Color(0xFFFFD98D)
private val RadioWhite = Color(0xFFFFFFFF)
private val RadioWhiteSoft = Color(0xCCFFFFFF)
private val RadioWhiteMuted = Color(0x8AFFFFFF)
private val RadioWhiteFaint = Color(0x4DFFFFFF)
private val RadioError = Color(0xFFFF6F6F)
private val RadioFocusGreen = Color(0xFF00E676)
private val RadioHeartRed = Color(0xFFFF2D55)

/**
 * Full-screen player for the given stations. startIndex is clamped into the list, and onClose
 * receives the stream_id of the station playing when the screen closes. favoriteRadioIds only
 * drives the heart markers; toggling a favorite and opening options are left to the caller through
 * onToggleFavorite and onOptions, which receive the current station.
 */
@Composable fun RadioPlayerScreen(
    radios: List<XtreamRadio>,
    startIndex: Int,
    playlist: Playlist,
    onClose: (Int) -> Unit,
    favoriteRadioIds: Set<Int> = emptySet(),
    onToggleFavorite: (XtreamRadio) -> Unit = {},
    onOptions: (XtreamRadio) -> Unit = {}
) {
    // An empty list renders nothing and creates no player, so every index access below can rely on
    // lastIndex being at least 0.
    if (radios.isEmpty()) return
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    // Requesters for the fixed controls. They are handed to the layout and to the focus helpers so
    // that D-pad moves can jump between panels directly instead of relying on geometric focus
    // search.
    val firstFocus = remember { FocusRequester() }
    val previousFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val nextFocus = remember { FocusRequester() }
    val favoriteFocus = remember { FocusRequester() }
    val optionsFocus = remember { FocusRequester() }
    // One requester per station, created again only when the list of stream ids changes. The list
    // rows attach them by position, so entry i of this list belongs to row i.
    val focusRequesters = radios.map { it.stream_id }.let { remember(it) { List(radios.size) { FocusRequester() } } }

    // The states are held as objects so the listener, the key handler and the layout's helpers
    // share them; the delegated names below read and write the same objects.
    val currentIndexState = remember { mutableIntStateOf(startIndex.coerceIn(0, radios.lastIndex)) }
    var currentIndex by currentIndexState
    // currentRadio is clamped again on read because currentIndex can exceed lastIndex for one
    // composition after the list shrinks, before the effect below corrects the stored value.
    val currentRadio = radios[currentIndex.coerceIn(0, radios.lastIndex)]
    // Runs when the station count changes. For example, with currentIndex 7 and a new list of 5
    // stations the stored index drops to 4, and that write also restarts the stream load keyed on
    // currentIndex.
    LaunchedEffect(radios.size) {
        if (currentIndex > radios.lastIndex) currentIndex = radios.lastIndex
    }
    // Starts as buffering so the first frame shows the connecting state before the player reports
    // anything.
    val isBufferingState = remember { mutableStateOf(true) }
    var isBuffering by isBufferingState
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    // nowPlaying, streamBitrate and errorMessage are handed to RadioPlayerListener below; the load
    // effect clears all three before each new stream.
    val nowPlayingState = remember { mutableStateOf<String?>(null) }
    var nowPlaying by nowPlayingState
    val streamBitrateState = remember { mutableStateOf<String?>(null) }
    var streamBitrate by streamBitrateState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    // retryAttempt sets the backoff of the next load. retryToken carries no meaning of its own:
    // bumping it reruns the load effect keyed on it, even when the station index is unchanged.
    val retryAttemptState = remember { mutableIntStateOf(0) }
    var retryAttempt by retryAttemptState
    val retryTokenState = remember { mutableIntStateOf(0) }
    var retryToken by retryTokenState
    // The sleep timer lives in the options modal, so this flag is the modal's visibility.
    val sleepMenuVisibleState = remember { mutableStateOf(false) }
    var sleepMenuVisible by sleepMenuVisibleState
    // Black-screen protection flag. It is shared with ScreenKeyHandler and with the layout, which
    // shows OledScreenProtectionOverlay while the flag is true.
    val isScreenProtectionActive = remember { mutableStateOf(false) }
    // Zero means no sleep timer; any other value is a number of minutes produced by
    // selectSleepTimer.
    var sleepTimerMinutes by remember { mutableIntStateOf(0) }
    var volumePanelVisible by remember { mutableStateOf(false) }
    // Index of the last station row that held focus. It can differ from currentIndex because
    // moving through the list does not switch stations.
    var highlightedIndex by remember { mutableIntStateOf(currentIndex) }
    // Starts one row above the current station so that the station appears as the second visible
    // row. For example, startIndex 6 gives first visible item 5, while index 0 stays at 0.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentIndex - 1).coerceAtLeast(0))
    // Used for the volume keys, which change the system music stream rather than the player's own
    // volume.
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    // Switches to the last highlighted station. isPlaying and isBuffering are reset only on a real
    // change, and the write to currentIndex is what triggers the load effect below; choosing the
    // station already playing only scrolls to it and focuses it again. The delegated state is read
    // when the lambda runs, so the remember keys do not need to include it.
    val playHighlightedStation: () -> Unit = remember(radios, scope, listState, focusRequesters) {
        {
            val target = highlightedIndex.coerceIn(0, radios.lastIndex)
            if (target != currentIndex) {
                isPlaying = false
                isBuffering = true
                currentIndex = target
            }
            scope.launch {
                // Scrolls to one row above the target, matching the initial list position, before
                // focusing the row. runCatching covers a row whose requester is not attached yet.
                listState.animateScrollToItem((target - 1).coerceAtLeast(0))
                runCatching { focusRequesters[target].requestFocus() }
            }
        }
    }

    // With a single station there is no "previous" button, so the panel is entered on play.
    val panelEntryFocus = if (radios.size > 1) previousFocus else playFocus
    // Refreshed every 30 seconds by rememberClockText and shown in the top bar and in the OLED
    // overlay.
    val clockText = rememberClockText(context)

    val player = remember {
        // Playback starts once 2 s of audio is buffered, or 8 s after a rebuffer, and the buffer
        // is kept between 15 s and 90 s. Time thresholds take priority over the byte-size limit.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 90_000, 2_000, 8_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // Every HTTP request carries Icy-MetaData: 1, which asks ICY-style streaming servers to
        // interleave in-stream title metadata. Redirects between http and https are followed, and
        // connecting or reading gives up after 15 s and 20 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("MibeRix/1.0 (Android; Radio)")
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(mapOf("Icy-MetaData" to "1"))
        ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(context).setDataSourceFactory(httpFactory))
            .build()
            .apply {
                // Passing true lets ExoPlayer manage audio focus for this music usage, so playback
                // reacts when another app takes focus.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true
                )
                // Pauses when audio output becomes noisy, such as when headphones are unplugged.
                setHandleAudioBecomingNoisy(true)
                // playWhenReady is set before any media item exists, so playback starts as soon as
                // the first prepared stream is ready.
                playWhenReady = true
                volume = 1f
            }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Pauses on ON_STOP when the host is no longer visible. Nothing here resumes playback on
    // ON_START, so the user presses play again.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on currentRadio so that the stream_id reported to onClose is the station playing at
    // close time. stop() runs first so the audio ends before the caller navigates away.
    val closePlayer: () -> Unit = remember(player, onClose, currentRadio) {
        {
            player.stop()
            onClose(currentRadio.stream_id)
        }
    }

    // System back closes layers in order: the volume panel first, then the options modal, and only
    // then the whole player. handleKey applies the same order to Back and Escape key events.
    BackHandler {
        when {
            volumePanelVisible -> volumePanelVisible = false
            sleepMenuVisible -> sleepMenuVisible = false
            else -> closePlayer()
        }
    }

    // Restarts whenever the minutes change, so picking another value cancels the running delay and
    // starts a new one; for example, 30 waits 30 * 60 * 1000 = 1,800,000 ms. Resetting to 0 at the
    // end reruns the effect, which then returns at once.
    LaunchedEffect(sleepTimerMinutes) {
        if (sleepTimerMinutes <= 0) return@LaunchedEffect
        delay(sleepTimerMinutes * 60 * 1000L)
        // Only pauses. The stream stays loaded, so play resumes the same station.
        runCatching {
            if (player.isPlaying) player.pause()
        }
        sleepTimerMinutes = 0
    }

    // The player is remembered without keys and is released only here, when the screen leaves
    // composition. The listener is removed before the release.
    DisposableEffect(player) {
        // The listener writes into the same state objects that the UI and the key handlers read,
        // which is why they were created as objects above rather than as plain delegated vars.
        val listener = RadioPlayerListener(
            isBufferingState,
            errorMessageState,
            retryAttemptState,
            isPlayingState,
            retryTokenState,
            nowPlayingState,
            streamBitrateState
        )
        player.addListener(listener)
        PlayerDisposable(this, player, listener)
    }

    // Loads the stream whenever the station changes or the retry token is bumped. A new run
    // cancels the previous one, including a pending backoff delay, so quick station changes only
    // load the last station reached.
    LaunchedEffect(currentIndex, retryToken) {
        // Automatic retries back off exponentially: 1 s, 2 s, 4 s, ...
        if (retryAttempt > 0) {
            // retryAttempt 0 skips the delay. Manual retries reset it to 0 before bumping the
            // token, so they reconnect immediately.
            delay(1000L shl (retryAttempt - 1))
        }
        // Old metadata, bitrate and error are cleared before loading so that the new station never
        // shows the previous one's title.
        nowPlaying = null
        streamBitrate = null
        errorMessage = null
        isBuffering = true
        val url = currentRadio.resolveStreamUrl(playlist)
        // resolveStreamUrl returns an empty string when no address can be built. The error then
        // appears as the offline status, and the player is not touched in this case.
        if (url.isBlank()) {
            errorMessage = "Adresse du flux introuvable"
            isBuffering = false
            return@LaunchedEffect
        }
        // setMediaItem replaces whatever was loaded, so prepare() opens the new URL. playWhenReady
        // is set again in case the user or the lifecycle observer paused the previous stream.
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    // Keeps the display awake while audio plays or connects. onDispose clears the flag before each
    // rerun with new keys and when the screen leaves, so the latest run decides the value.
    DisposableEffect(view, isPlaying, isBuffering) {
        view.keepScreenOn = isPlaying || isBuffering
        onDispose { view.keepScreenOn = false }
    }

    // The short delay lets the first layout attach playFocus before focus is requested;
    // runCatching covers the case where it is still not attached.
    LaunchedEffect(Unit) {
        delay(120)
        runCatching { playFocus.requestFocus() }
    }

    // Status text by priority: an error wins over buffering, and buffering wins over playing.
    // RadioMainStage and LiveBadge compare these raw strings literally, so changing one of them
    // means changing those comparisons too.
    val statusLabel = when {
        errorMessage != null -> "HORS LIGNE"
        isBuffering -> "CONNEXION"
        isPlaying -> "EN DIRECT"
        else -> "EN PAUSE"
    }
    // Purple only while audio is actually playing. Buffering, paused and idle share the gold tint.
    val statusColor = when {
        errorMessage != null -> RadioError
        isPlaying && !isBuffering -> RadioPurpleBright
        else -> RadioGold
    }
    // Error texts and fixed messages pass through domStreamLabel, while a now-playing title from
    // the stream is shown as received.
    val message = when {
        errorMessage != null -> domStreamLabel(errorMessage.orEmpty())
        nowPlaying != null -> nowPlaying.orEmpty()
        isBuffering -> domStreamLabel("Connexion au flux en cours")
        isPlaying -> domStreamLabel("Diffusion audio en direct")
        else -> domStreamLabel("Lecture temporairement en pause")
    }
    // Falls back from the measured bitrate to the container extension. For example, ".mp3" gives
    // "MP3 · Flux audio", while a blank extension or the literal "null" gives the final fixed text
    // instead.
    val qualityLabel = streamBitrate
        ?: currentRadio.containerExtension
            ?.trim()
            ?.trimStart('.')
            ?.takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
            ?.uppercase(Locale.getDefault())
            ?.let { "$it · Flux audio" }
        ?: "Qualité non communiquée"

    // Recomputed on every recomposition, so toggling a favorite in the caller's set updates the
    // heart here.
    val isFavorite = favoriteRadioIds.contains(currentRadio.stream_id)

    // Handles only KeyDown, so key-up events pass through untouched. Back, volume, media and
    // channel keys are consumed, so no focused element reacts to them as well; every other key
    // returns false.
    val handleKey: (KeyEvent) -> Boolean = remember(closePlayer, audioManager, player, radios) {
        { event ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else {
                when (event.key) {
                    Key.Back, Key.Escape -> {
                        when {
                            volumePanelVisible -> volumePanelVisible = false
                            sleepMenuVisible -> sleepMenuVisible = false
                            else -> closePlayer()
                        }
                        true
                    }
                    Key.VolumeUp -> {
                        audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI
                        )
                        true
                    }
                    Key.VolumeDown -> {
                        audioManager.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI
                        )
                        true
                    }
                    // While an error is shown, the play/pause key means retry. The attempt count
                    // is reset so the reload starts without backoff.
                    Key.MediaPlayPause -> {
                        if (errorMessage != null) {
                            retryAttempt = 0
                            retryToken += 1
                        } else if (player.isPlaying) player.pause() else player.play()
                        true
                    }
                    // Channel keys step through the list without wrapping, unlike goToStation. At
                    // index 0 ChannelUp is still consumed but does nothing.
                    Key.ChannelUp -> {
                        if (currentIndex > 0) currentIndex -= 1
                        true
                    }
                    Key.ChannelDown -> {
                        if (currentIndex < radios.lastIndex) currentIndex += 1
                        true
                    }
                    else -> false
                }
            }
        }
    }

    // The screen-wide keys of the complete layout (screen protection, options modal, media keys)
    // are tried first; what they leave falls to handleKey.
    val screenKeyHandler = remember(closePlayer, audioManager, player, radios) {
        ScreenKeyHandler(
            closePlayer,
            isScreenProtectionActive,
            sleepMenuVisibleState,
            audioManager,
            player,
            errorMessageState,
            retryAttemptState,
            retryTokenState,
            radios,
            currentIndexState
        )
    }
    // Built once per player. It receives the player together with the error and retry state
    // objects that the listener and the load effect also use.
    val togglePlayback = remember(player) {
        TogglePlayPauseAction(player, errorMessageState, retryAttemptState, retryTokenState)
    }

    // Preview key events travel from the root toward the focused element, so this handler sees
    // every key before any button or list row does. An event that neither handler consumes
    // continues to the focused element's own handlers.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(RadioNight)
            .onPreviewKeyEvent { event -> screenKeyHandler(event) || handleKey(event) }
    ) {
        // Calls the private layout overload of the same name, which only receives values and
        // callbacks; every state change comes back through the lambdas passed here.
        RadioPlayerScreen(
            radio = currentRadio,
            radios = radios,
            currentIndex = currentIndex,
            clockText = clockText,
            programTitle = nowPlaying,
            statusLabel = statusLabel,
            statusColor = statusColor,
            message = message,
            qualityLabel = qualityLabel,
            bitrate = streamBitrate ?: qualityLabel,
            isPlaying = isPlaying,
            isBuffering = isBuffering,
            isFavorite = isFavorite,
            favoriteRadioIds = favoriteRadioIds,
            listState = listState,
            stationFocusRequesters = focusRequesters,
            backFocus = firstFocus,
            previousFocus = previousFocus,
            playFocus = playFocus,
            nextFocus = nextFocus,
            favoriteFocus = favoriteFocus,
            optionsFocus = optionsFocus,
            sleepTimerMinutes = sleepTimerMinutes,
            optionsOpen = sleepMenuVisibleState,
            oledActive = isScreenProtectionActive,
            onBack = closePlayer,
            onMoveDownToFirstStation = {
                focusFirstStation(radios, scope, listState, focusRequesters)
            },
            onMoveToCurrentStation = {
                focusPlayingStation(currentIndexState, radios, scope, listState, focusRequesters)
            },
            onRememberStationFocus = { index -> highlightedIndex = index },
            onStationSelected = { index ->
                highlightedIndex = index
                playHighlightedStation()
            },
            onPrevious = {
                goToPreviousStation(radios, currentIndexState, retryAttemptState)
            },
            onNext = {
                goToNextStation(radios, currentIndexState, retryAttemptState)
            },
            onPlayPause = togglePlayback,
            onToggleFavorite = { onToggleFavorite(currentRadio) },
            onOptions = { openOptions(onOptions, currentRadio, sleepMenuVisibleState) },
            onSleepTimerChange = { minutes -> selectSleepTimer(minutes) { next -> sleepTimerMinutes = next } },
            onForceReconnect = {
                forceReconnect(isPlayingState, retryAttemptState, retryTokenState)
            }
        )
    }
}

/**
 * Both ignore the station and return Unit, matching the shape of a station callback.
 */
fun noOpStationCallback(radio: XtreamRadio) = Unit
fun noOpSecondaryStationCallback(radio: XtreamRadio) = Unit
/**
 * Thin accessors over Compose state holders. A read through them inside composition or a
 * snapshot-observed block still registers with the state, so recomposition follows it as if .value
 * were read directly.
 */
private fun stationIndex(state: MutableIntState): Int = state.intValue
private fun isBuffering(state: MutableState<Boolean>): Boolean = state.value
fun setBuffering(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isScrolling(state: MutableState<Boolean>): Boolean = state.value
fun setScrolling(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun currentStreamUrl(state: MutableState<String>): String = state.value
private fun streamTitle(state: MutableState<String>): String = state.value
private fun pendingStreamUrl(state: MutableState<String?>): String? = state.value
fun pendingIndex(state: MutableIntState): Int = state.intValue
fun retryCount(state: MutableIntState): Int = state.intValue
/**
 * resetCounter and setCounter have the same body; each stores the given value unchanged.
 */
fun resetCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}
fun setCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}
fun setStationIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}
private fun savedIndex(state: MutableIntState): Int = state.intValue
private fun targetIndex(state: MutableIntState): Int = state.intValue
fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value
fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value
fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * direction is an AudioManager adjustment such as ADJUST_RAISE or ADJUST_LOWER. FLAG_SHOW_UI shows
 * the system volume slider, and any exception from the audio service is swallowed.
 */
fun adjustSystemVolume(audioManager: AudioManager, direction: Int) {
    runCatching {
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            direction,
            AudioManager.FLAG_SHOW_UI
        )
    }
}

/**
 * Jumps without animation so the row is composed before focus is requested, because a lazy row
 * that is off screen has no attached requester and cannot take focus. The index is clamped, so 12
 * in a list of 8 becomes 7.
 */
private fun focusStationInstantly(
    stations: List<XtreamRadio>,
    scope: CoroutineScope,
    listState: LazyListState,
    focusRequesters: List<FocusRequester>,
    requestedIndex: Int
) {
    if (stations.isEmpty()) return
    val centeredIndex = requestedIndex.coerceIn(0, stations.lastIndex)
    scope.launch {
        listState.scrollToItem(centeredIndex)
        focusRequesters.getOrNull(centeredIndex)?.requestFocus()
    }
}

/**
 * Picks the pending index while the list scrolls or a stream buffers, and otherwise the clamped
 * target. The pending index is not clamped here, but focusStationInstantly clamps it.
 */
fun focusCurrentStation(
    stations: List<XtreamRadio>,
    isScrollingState: MutableState<Boolean>,
    isBufferingState: MutableState<Boolean>,
    pendingIndexState: MutableIntState,
    targetIndexState: MutableIntState,
    scope: CoroutineScope,
    listState: LazyListState,
    focusRequesters: List<FocusRequester>
) {
    val centeredIndex = if (isScrolling(isScrollingState) || isBuffering(isBufferingState)) {
        stationIndex(pendingIndexState)
    } else {
        targetIndex(targetIndexState).coerceIn(0, stations.lastIndex)
    }
    focusStationInstantly(
        stations = stations,
        scope = scope,
        listState = listState,
        focusRequesters = focusRequesters,
        requestedIndex = centeredIndex
    )
}

/**
 * Registers a lifecycle observer like the one inside RadioPlayerScreen, but stop handling goes
 * through handleLifecycleEvent, and the returned result removes the observer on dispose.
 */
fun DisposableEffectScope.disposableLifecycleObserver(
    lifecycleOwner: LifecycleOwner,
    player: ExoPlayer,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        handleLifecycleEvent(player, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

/**
 * On ON_STOP this clears playWhenReady before pausing, so a later prepare does not start playback
 * by itself. Other events are ignored, and exceptions from the player are swallowed.
 */
fun handleLifecycleEvent(player: ExoPlayer, event: Lifecycle.Event) {
    when (event) {
        Lifecycle.Event.ON_STOP -> runCatching {
            player.playWhenReady = false
            player.pause()
        }
        else -> Unit
    }
}

/**
 * Pausing and stopping are wrapped so that a failing player call cannot keep onSelectRadio from
 * receiving the stream_id.
 */
fun stopAndSelect(
    onSelectRadio: (Int) -> Unit,
    station: XtreamRadio,
    player: ExoPlayer
) {
    runCatching {
        if (player.isPlaying) player.pause()
        player.stop()
    }
    onSelectRadio(station.stream_id)
}

/**
 * Closes the innermost layer first: an open dialog, then an open menu. onDismiss runs only when
 * neither is open, and one call closes at most one layer.
 */
fun dismissOrInvoke(
    onDismiss: () -> Unit,
    isDialogOpenState: MutableState<Boolean>,
    isMenuOpenState: MutableState<Boolean>
) {
    when {
        isDialogOpen(isDialogOpenState) -> setDialogOpen(isDialogOpenState, false)
        isMenuOpen(isMenuOpenState) -> setMenuOpen(isMenuOpenState, false)
        else -> onDismiss()
    }
}

/**
 * Registers a RadioPlayerListener built from the given states. Its onDispose only removes the
 * listener and leaves the player alive for its owner.
 */
fun DisposableEffectScope.playerEffect(
    player: ExoPlayer,
    isBufferingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    retryState: MutableIntState,
    isPlayingState: MutableState<Boolean>,
    retryVersionState: MutableIntState,
    nowPlayingState: MutableState<String?>,
    streamBitrateState: MutableState<String?>
): DisposableEffectResult {
    val listener = RadioPlayerListener(
        isBufferingState,
        errorMessageState,
        retryState,
        isPlayingState,
        retryVersionState,
        nowPlayingState,
        streamBitrateState
    )
    player.addListener(listener)
    return onDispose { player.removeListener(listener) }
}

/**
 * Keeps the screen on while scrolling or buffering, and clears the flag on dispose.
 */
fun DisposableEffectScope.keepScreenOnEffect(
    view: View,
    isScrollingState: MutableState<Boolean>,
    isBufferingState: MutableState<Boolean>
): DisposableEffectResult {
    val scrolling = isScrolling(isScrollingState)
    val buffering = isBuffering(isBufferingState)

    view.keepScreenOn = when {
        scrolling || buffering -> true
        else -> false
    }
    return onDispose { view.keepScreenOn = false }
}

fun goToStation(
    stations: List<XtreamRadio>,
    retryState: MutableIntState,
    indexState: MutableIntState,
    direction: Int
) {
    // With zero or one station there is nowhere to go, so the retry counter is left alone as well.
    if (stations.size <= 1) return
    // Moving to another station always starts its load without backoff.
    resetCounter(retryState, 0)
    // Wraps around in both directions
    val nextIndex = ((stationIndex(indexState) + direction) % stations.size + stations.size) %
            stations.size
    setStationIndex(indexState, nextIndex)
}

/**
 * Playing audio is paused. Otherwise, while a stream URL is pending, the retry counter is reset
 * and policyState is bumped by one, which reruns anything keyed on it; only with no pending URL
 * does the call simply resume playback.
 */
fun togglePlayPause(
    player: ExoPlayer,
    currentStreamUrlState: MutableState<String?>,
    retryState: MutableIntState,
    policyState: MutableIntState
) {
    when {
        player.isPlaying -> player.pause()
        pendingStreamUrl(currentStreamUrlState) != null -> {
            resetCounter(retryState, 0)
            setCounter(policyState, retryCount(policyState) + 1)
        }
        else -> player.play()
    }
}

// Content of the radio player laid out inside the constrained box: top bar, program panel,
// main stage and footer, plus the options sheet and the OLED protection overlay on top.
// Screens shorter than 650dp get the compact sizes.
@Composable
private fun BoxWithConstraintsScope.RadioPlayerScreen(
    radio: XtreamRadio,
    radios: List<XtreamRadio>,
    currentIndex: Int,
    clockText: String,
    programTitle: String?,
    statusLabel: String,
    statusColor: Color,
    message: String,
    qualityLabel: String,
    bitrate: String,
    isPlaying: Boolean,
    isBuffering: Boolean,
    isFavorite: Boolean,
    favoriteRadioIds: Set<Int>,
    listState: LazyListState,
    stationFocusRequesters: List<FocusRequester>,
    backFocus: FocusRequester,
    previousFocus: FocusRequester,
    playFocus: FocusRequester,
    nextFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    optionsFocus: FocusRequester,
    sleepTimerMinutes: Int,
    optionsOpen: MutableState<Boolean>,
    oledActive: MutableState<Boolean>,
    onBack: () -> Unit,
    onMoveDownToFirstStation: () -> Unit,
    onMoveToCurrentStation: () -> Unit,
    onRememberStationFocus: (Int) -> Unit,
    onStationSelected: (Int) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onPlayPause: () -> Unit,
    onToggleFavorite: () -> Unit,
    onOptions: () -> Unit,
    onSleepTimerChange: (Int) -> Unit,
    onForceReconnect: () -> Unit,
) {
    // Every compact size follows from this single check. For example, at 600dp of height the side
    // panel is 272dp wide and the footer 44dp tall.
    val compact = maxHeight < 650.dp
    val sideArtWidth = if (compact) 272.dp else 336.dp
    val footerHeight = if (compact) 44.dp else 62.dp
    val gap = if (compact) 18.dp else 26.dp
    val horizontalPadding = if (compact) 24.dp else 34.dp
    val verticalPadding = if (compact) 12.dp else 24.dp
    val topBarHeight = if (compact) 42.dp else 52.dp
    // Used as a height fraction for the program panel, so in compact mode the panel fills 87% of
    // the row height.
    val artScale = if (compact) 0.87f else 1f

    RadioPhotoBackground()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        RadioTopBar(
            time = clockText,
            compact = compact,
            backFocusRequester = backFocus,
            onMoveDownToFirstStation = onMoveDownToFirstStation,
            onBack = onBack,
            modifier = Modifier
                .fillMaxWidth()
                .height(topBarHeight),
        )

        Spacer(Modifier.height(if (compact) 4.dp else 10.dp))

        // The row takes all the height left between the top bar and the footer.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Moving through the list only records the focused station. The played station
            // changes only through onStationSelected. The program title falls back to the station
            // name while no now-playing title is known.
            RadioProgramPanel(
                stationName = radio.name,
                programTitle = programTitle ?: radio.name,
                radios = radios,
                currentIndex = currentIndex,
                favoriteRadioIds = favoriteRadioIds,
                stationFocusRequesters = stationFocusRequesters,
                listState = listState,
                backFocusRequester = backFocus,
                playFocusRequester = playFocus,
                favoriteFocusRequester = favoriteFocus,
                onRememberStationFocus = onRememberStationFocus,
                onStationSelected = onStationSelected,
                compact = compact,
                modifier = Modifier
                    .width(sideArtWidth)
                    .fillMaxHeight(artScale),
            )

            Spacer(Modifier.width(gap))

            // Station numbers shown to the user start at 1.
            RadioMainStage(
                radio = radio,
                title = radio.name,
                subtitle = message,
                liveLabel = statusLabel,
                liveTint = statusColor,
                quality = qualityLabel,
                stationNumber = currentIndex + 1,
                stationTotal = radios.size,
                isPlaying = isPlaying,
                isBuffering = isBuffering,
                isFavorite = isFavorite,
                compact = compact,
                previousFocusRequester = previousFocus,
                playFocusRequester = playFocus,
                nextFocusRequester = nextFocus,
                favoriteFocusRequester = favoriteFocus,
                optionsFocusRequester = optionsFocus,
                backFocusRequester = backFocus,
                onMoveLeftToCurrentStation = onMoveToCurrentStation,
                onPrevious = onPrevious,
                onPlayPause = onPlayPause,
                onNext = onNext,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }

        Spacer(Modifier.height(if (compact) 4.dp else 8.dp))

        RadioFooterPanel(
            isPlaying = isPlaying,
            isBuffering = isBuffering,
            isFavorite = isFavorite,
            favoriteFocusRequester = favoriteFocus,
            optionsFocusRequester = optionsFocus,
            controlsRightTarget = nextFocus,
            playFocusRequester = playFocus,
            onMoveUpToStation = onMoveToCurrentStation,
            onToggleFavorite = onToggleFavorite,
            onOptions = onOptions,
            infoPanelWidth = sideArtWidth,
            centerGap = gap,
            compact = compact,
            modifier = Modifier
                .fillMaxWidth()
                .height(footerHeight),
        )
    }

    // Drawn after the main column so the modal covers it. Its visibility is the shared optionsOpen
    // state, which the back handling also closes.
    if (optionsOpen.value) {
        RadioOptionsModal(
            radio = radio,
            bitrate = bitrate,
            isBuffering = isBuffering,
            sleepTimerMinutes = sleepTimerMinutes,
            onSleepTimerChange = onSleepTimerChange,
            onActivateScreenProtection = { closeOptions(optionsOpen, oledActive) },
            onForceReconnect = onForceReconnect,
            onClose = { hideOptions(optionsOpen) },
            optionsFocusRequester = optionsFocus,
            compact = compact,
        )
    }

    // Drawn last, above the modal too, so the black overlay wins when both flags are set.
    // closeOptions clears the modal flag when it sets this one.
    if (oledActive.value) {
        OledScreenProtectionOverlay(
            stationName = radio.name,
            clockText = clockText,
        )
    }
}

// Tells the caller which station the options are for, then shows the options modal.
private fun openOptions(
    onOptions: (XtreamRadio) -> Unit,
    radio: XtreamRadio,
    optionsOpen: MutableState<Boolean>
) {
    onOptions(radio)
    optionsOpen.value = true
}

// The black screen replaces the modal: the options close as the protection starts.
private fun closeOptions(optionsOpen: MutableState<Boolean>, oledActive: MutableState<Boolean>) {
    optionsOpen.value = false
    oledActive.value = true
}

private fun hideOptions(optionsOpen: MutableState<Boolean>) {
    optionsOpen.value = false
}

/**
 * Used by the back button's down key. It targets index 0 whatever station is playing.
 */
private fun focusFirstStation(
    radios: List<XtreamRadio>,
    coroutineScope: CoroutineScope,
    stationListState: LazyListState,
    stationFocusRequesters: List<FocusRequester>
) {
    focusStationInstantly(radios, coroutineScope, stationListState, stationFocusRequesters, 0)
}

/**
 * Stores the index without clamping it.
 */
private fun storeStationIndex(
    currentIndex: MutableIntState,
    index: Int
) {
    setStationIndex(currentIndex, index)
}

private fun changeStationIndex(
    radios: List<XtreamRadio>,
    currentIndex: MutableIntState,
    retryAttempt: MutableIntState,
    index: Int
) {
    // Only a changed index resets the retry attempts and stores the clamped index
    if (index != stationIndex(currentIndex)) {
        // The retry attempts are cleared before the new index is stored, so the stored index is
        // always within 0..lastIndex.
        resetCounter(retryAttempt, 0)
        // For example, index 9 in a 5-station list is stored as 4. An index equal to the stored
        // one leaves both counters untouched.
        setStationIndex(currentIndex, index.coerceIn(0, radios.lastIndex))
    }
}

private fun focusPlayingStation(
    currentIndex: MutableIntState,
    radios: List<XtreamRadio>,
    coroutineScope: CoroutineScope,
    stationListState: LazyListState,
    stationFocusRequesters: List<FocusRequester>
) {
    // This refocuses whichever station currentIndex currently holds, not a fixed one.
    focusStationInstantly(radios, coroutineScope, stationListState, stationFocusRequesters, stationIndex(currentIndex))
}

private fun goToPreviousStation(
    radios: List<XtreamRadio>,
    currentIndex: MutableIntState,
    retryAttempt: MutableIntState
) {
    goToStation(radios, retryAttempt, currentIndex, -1)
}

private fun goToNextStation(
    radios: List<XtreamRadio>,
    currentIndex: MutableIntState,
    retryAttempt: MutableIntState
) {
    goToStation(radios, retryAttempt, currentIndex, 1)
}

private fun selectRadio(onRadioSelected: (XtreamRadio) -> Unit, radio: XtreamRadio) {
    onRadioSelected(radio)
}

/**
 * Marks the player as playing before the callback runs, so the UI switches without waiting for the
 * player's own event.
 */
private fun playSelectedRadio(
    onRadioSelected: (XtreamRadio) -> Unit,
    radio: XtreamRadio,
    isPlayerPlaying: MutableState<Boolean>
) {
    isPlayerPlaying.value = true
    onRadioSelected(radio)
}

private fun setBackButtonKey(
    backButtonStableKey: MutableIntState,
    key: Int
) {
    backButtonStableKey.intValue = key
}

/**
 * Same pair of writes that playHighlightedStation makes before changing station: not playing, and
 * connecting.
 */
private fun markStreamLoading(
    isPlayerPlaying: MutableState<Boolean>,
    isLoadingStream: MutableState<Boolean>
) {
    isPlayerPlaying.value = false
    setBuffering(isLoadingStream, true)
}

private fun forceReconnect(
    isPlayerPlaying: MutableState<Boolean>,
    retryAttempt: MutableIntState,
    retryToken: MutableIntState
) {
    // Stopping playback here also clears the retry attempts and bumps the retry token by one per
    // call.
    isPlayerPlaying.value = false
    resetCounter(retryAttempt, 0)
    // Bumping the token reruns the load effect while retryAttempt is 0, so the stream reloads at
    // once with no backoff.
    setCounter(retryToken, retryCount(retryToken) + 1)
}

private fun markStopped(isPlayerPlaying: MutableState<Boolean>) {
    isPlayerPlaying.value = false
}

/**
 * Full-screen backdrop drawn first, behind all player content.
 */
@Composable
private fun RadioPhotoBackground() {
    // Three layers stacked in order: the mirrored photo, a horizontal darkening that is strongest
    // at the start edge, then a vertical darkening that is heavier at the bottom than at the top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Background photo mirrored horizontally
        Image(
            painter = painterResource(R.drawable.radio_player_background),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .scale(scaleX = -1f, scaleY = 1f),
            contentScale = ContentScale.Crop
        )

        // Alpha falls from 0.92 at the left through 0.72, 0.42 and 0.22 to 0.10 at the right, so
        // the left side, where the program panel sits, is the darkest.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        colorStops = arrayOf(
                            0.00f to RadioNight.copy(alpha = 0.92f),
                            0.24f to RadioNight.copy(alpha = 0.72f),
                            0.48f to RadioNight.copy(alpha = 0.42f),
                            0.77f to RadioNavy.copy(alpha = 0.22f),
                            1.00f to Color.Black.copy(alpha = 0.10f)
                        )
                    )
                )
        )

        // Three evenly spaced stops: black at 0.20 at the top, clear in the middle, and black at
        // 0.46 at the bottom.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.20f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.46f)
                        )
                    )
                )
        )
    }
}

@Composable
private fun RadioTopBar(
    time: String,
    compact: Boolean,
    backFocusRequester: FocusRequester,
    onMoveDownToFirstStation: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The back button and the clock share one Box and are aligned to opposite ends, so the clock's
    // width never moves the button.
    Box(modifier = modifier) {
        BackButton(
            compact = compact,
            focusRequester = backFocusRequester,
            onMoveDownToFirstStation = onMoveDownToFirstStation,
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart)
        )
        Text(
            text = time,
            color = RadioGoldBright,
            fontSize = if (compact) 18.sp else 19.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}

// Main station panel: waveform, station logo, title, subtitle, live badge and controls.
@Composable
private fun RadioMainStage(
        radio: XtreamRadio,
        title: String,
        subtitle: String,
        liveLabel: String,
        liveTint: Color,
        quality: String,
        stationNumber: Int,
        stationTotal: Int,
        isPlaying: Boolean,
        isBuffering: Boolean,
        isFavorite: Boolean,
        compact: Boolean,
        previousFocusRequester: FocusRequester,
        playFocusRequester: FocusRequester,
        nextFocusRequester: FocusRequester,
        favoriteFocusRequester: FocusRequester,
        optionsFocusRequester: FocusRequester,
        backFocusRequester: FocusRequester,
        onMoveLeftToCurrentStation: () -> Unit,
        onPrevious: () -> Unit,
        onPlayPause: () -> Unit,
        onNext: () -> Unit,
        modifier: Modifier = Modifier
) {
    Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The waveform and the logo overlap in one Box: the waveform band is drawn first and the
        // logo is centered on top of it.
        Box(
                modifier = Modifier.fillMaxWidth().height(if (compact) 148.dp else 244.dp),
                contentAlignment = Alignment.Center
        ) {
            MainWaveform(
                    isActive = isPlaying && !isBuffering,
                    modifier = Modifier.fillMaxWidth().height(if (compact) 78.dp else 108.dp)
            )
            // toUsableLogoUrl turns placeholder icon values into null, so the initials of the
            // title are drawn instead.
            GlowingStationLogo(
                    logoUrl = radio.stream_icon.toUsableLogoUrl(),
                    fallbackText = title.toInitials(),
                    buffering = isBuffering,
                    compact = compact
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 2.dp else 8.dp))

        Row(
                modifier = Modifier.fillMaxWidth(0.90f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f, fill = false) lets a short title take only its own width, keeping the
            // heart beside it, while a long title shrinks and ends with an ellipsis.
            Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = RadioGoldBright,
                    fontSize = if (compact) 30.sp else 34.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.2.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
            )
            if (isFavorite) {
                Spacer(modifier = Modifier.width(12.dp))
                RadioGlyphCanvas(
                        glyph = RadioGlyph.HEART,
                        tint = RadioHeartRed,
                        modifier = Modifier.size(if (compact) 24.dp else 28.dp),
                        filled = true
                )
            }
        }

        Spacer(modifier = Modifier.height(if (compact) 3.dp else 7.dp))
        // Turns red by comparing liveLabel with the raw offline text, which is the same string
        // statusLabel produces for errors.
        Text(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(0.75f),
                color = if (liveLabel == "HORS LIGNE") RadioError else RadioWhiteSoft,
                fontSize = if (compact) 16.sp else 17.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )

        Spacer(modifier = Modifier.height(if (compact) 6.dp else 12.dp))
        LiveBadge(label = liveLabel, tint = liveTint, compact = compact)
        Spacer(modifier = Modifier.height(if (compact) 4.dp else 8.dp))
        Text(
                text = domRadioQualityText(quality),
                color = RadioWhiteMuted,
                fontSize = if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )

        Spacer(modifier = Modifier.height(if (compact) 9.dp else 18.dp))
        // hasSeveralStations decides whether previous and next are enabled and therefore
        // focusable.
        RadioControlRow(
                isPlaying = isPlaying,
                hasSeveralStations = stationTotal > 1,
                previousFocusRequester = previousFocusRequester,
                playFocusRequester = playFocusRequester,
                nextFocusRequester = nextFocusRequester,
                favoriteFocusRequester = favoriteFocusRequester,
                optionsFocusRequester = optionsFocusRequester,
                backFocusRequester = backFocusRequester,
                onMoveLeftToCurrentStation = onMoveLeftToCurrentStation,
                onPrevious = onPrevious,
                onPlayPause = onPlayPause,
                onNext = onNext
        )

        Spacer(modifier = Modifier.height(if (compact) 2.dp else 6.dp))
        // stationNumber is 1-based and stationTotal is the list size, for example "STATION 3 /
        // 12".
        Text(
                text =
                        "${domUiLabel(DomTextKey.RADIO_SINGULAR, "STATION")} $stationNumber / $stationTotal",
                color = RadioWhiteFaint.copy(alpha = .88f),
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.1.sp
        )
    }
}

/**
 * Station logo with a pulsing glow, two rings and an optional buffering spinner.
 */
@Composable
private fun GlowingStationLogo(
    logoUrl: String?,
    fallbackText: String,
    buffering: Boolean,
    compact: Boolean
) {
    // Two looping animations share one transition. The glow scales between 0.96 and 1.04 of
    // logoSize over 2.2 s, and the outer ring's alpha swings between 0.56 and 1 over 1.65 s; each
    // reverses at its ends.
    val transition = rememberInfiniteTransition(label = "stationGlow")
    val glowPulse by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(2_200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "stationGlowPulse"
    )
    val ringAlpha by transition.animateFloat(
        initialValue = 0.56f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1_650, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "stationRingAlpha"
    )
    val logoSize = if (compact) 158.dp else 226.dp
    val logoRing = if (compact) 122.dp else 174.dp

    Box(
        modifier = Modifier.size(logoSize),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(logoSize * glowPulse)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            RadioPurple.copy(alpha = 0.27f),
                            RadioPurple.copy(alpha = 0.09f),
                            Color.Transparent
                        )
                    )
                )
        )
        // Two rings sized from the box. The purple one sits at 48% of the smaller side and the
        // gold one at 43.5%, which gives radii of about 108.5dp and 98.3dp for the 226dp box.
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawCircle(
                color = RadioPurpleBright.copy(alpha = ringAlpha),
                radius = size.minDimension * 0.48f,
                style = Stroke(width = if (compact) 4.dp.toPx() else 5.dp.toPx())
            )
            drawCircle(
                color = RadioGold.copy(alpha = 0.64f),
                radius = size.minDimension * 0.435f,
                style = Stroke(width = 2.dp.toPx())
            )
        }
        // Inner disc of 174dp (122dp in compact mode) inside both rings. It shows the logo image
        // when a usable URL exists and the fallback initials otherwise.
        Box(
            modifier = Modifier
                .size(logoRing)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0xFF192238),
                            Color(0xFF080D1A)
                        )
                    )
                )
                .border(1.dp, RadioWhiteFaint, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (logoUrl != null) {
                AsyncImage(
                    model = logoUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(if (compact) 18.dp else 25.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = fallbackText,
                    color = RadioGoldBright,
                    fontSize = if (compact) 46.sp else 60.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.5.sp
                )
            }
        }
        // The spinner is drawn last so it sits over the logo while the stream connects.
        if (buffering) {
            CircularProgressIndicator(
                modifier = Modifier.size(if (compact) 30.dp else 40.dp),
                color = RadioGoldBright,
                strokeWidth = 3.dp
            )
        }
    }
}

/**
 * Decorative waveform across the main stage. isActive switches between moving bars and a small,
 * still shape.
 */
@Composable
private fun MainWaveform(
    isActive: Boolean,
    modifier: Modifier = Modifier
) {
    // The phase runs from 0 to 2π every 1.7 s and then restarts, so the sine ripple loops without
    // a jump.
    val transition = rememberInfiniteTransition(label = "mainWave")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(tween(1_700, easing = LinearEasing), RepeatMode.Restart),
        label = "mainWavePhase"
    )
    // Eases over 380 ms between full strength and 0.24, so starting or stopping playback fades bar
    // height and opacity instead of jumping.
    val activation by animateFloatAsState(
        targetValue = if (isActive) 1f else 0.24f,
        animationSpec = tween(380),
        label = "mainWaveActivation"
    )
    // The wave stays still while inactive.
    val activePhase = if (isActive) phase else 0f
    Canvas(modifier) {
        val centerY = size.height / 2f
        val width = size.width
        val left = width * 0.018f
        val right = width * 0.982f
        val usableWidth = right - left

        // Draws 58 bars from right to left: index 0 sits at the right margin and index 57 at the
        // left one. distance is 0 at the right and 1 at the left, so curve falls from 1 to 1 -
        // 0.45² ≈ 0.80. For example, at index 57 with activation 1 the amplitude is 122 × 0.80 ≈
        // 97.6 px, scaled by |sin(phase + 8.4)|. When inactive, bars use 18 × 0.24 × curve px with
        // a frozen phase.
        repeat(58) { index ->
            val progress = 1f - index / 57f
            val x = left + usableWidth * progress
            val distance = abs(x - right) / usableWidth
            val curve = 1f - (distance * 0.45f).pow(2)
            val amplitude = (if (isActive) 122f else 18f) * activation * curve
            val ripple = sin(activePhase + distance * 8.4f)
            val height = (amplitude * ripple).absoluteValue
            // Each bar is mirrored around the vertical center, so the computed height is half its
            // length. Stroke width and opacity also shrink with activation and curve.
            drawLine(
                color = Color.White.copy(alpha = 0.92f * activation),
                start = Offset(x, centerY - height),
                end = Offset(x, centerY + height),
                strokeWidth = (1f + 1.7f * activation) * curve,
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Round transport button used for previous, play/pause and next. Optional requesters override the
 * D-pad targets, and onCustomLeft replaces the left move with a callback.
 */
@Composable
private fun RadioControlButton(
    glyph: RadioGlyph,
    enabled: Boolean,
    prominent: Boolean,
    focusRequester: FocusRequester,
    onActivate: () -> Unit,
    customLeftRequester: FocusRequester? = null,
    customRightRequester: FocusRequester? = null,
    customUpRequester: FocusRequester? = null,
    customDownRequester: FocusRequester? = null,
    onCustomLeft: (() -> Unit)? = null,
) {
    var focused by remember { mutableStateOf(false) }
    // The prominent play button gets an 88dp halo around a 78dp core. The other buttons use 54dp
    // for both, so they have no visible halo.
    val baseSize = if (prominent) 78.dp else 54.dp
    val focusSpace = if (prominent) 88.dp else 54.dp
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.08f else 1f,
        animationSpec = tween(130),
        label = "controlScale",
    )
    // Only the requesters that were passed override the default D-pad search; a null leaves that
    // direction to Compose.
    val focusProps = remember(
        customLeftRequester,
        customRightRequester,
        customUpRequester,
        customDownRequester,
    ) {
        { props: androidx.compose.ui.focus.FocusProperties ->
            customLeftRequester?.let { props.left = it }
            customRightRequester?.let { props.right = it }
            customUpRequester?.let { props.up = it }
            customDownRequester?.let { props.down = it }
            Unit
        }
    }

    // focusRequester and focusProperties come before focusable so that they apply to this button's
    // focus target. requiredSize ignores the Row's constraints, keeping each button at its full
    // size.
    Box(
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties(focusProps)
            .requiredSize(focusSpace)
            .scale(scale)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionLeft && onCustomLeft != null) {
                    // Left is handed to onCustomLeft whenever one is given, before the enabled
                    // check. Activation keys act at KeyDown and are consumed, so they never reach
                    // clickable's key handling; a disabled button ignores them.
                    onCustomLeft()
                    true
                } else if (enabled && keyEvent.type == KeyEventType.KeyDown && keyEvent.key.isActivationKey()) {
                    onActivate()
                    true
                } else {
                    false
                }
            }
            .focusable(enabled)
            .clickable(enabled = enabled, onClick = onActivate),
        contentAlignment = Alignment.Center,
    ) {
        // Only the play button draws the halo ring, and its fill and border turn green on focus.
        if (prominent) {
            Box(
                modifier = Modifier
                    .requiredSize(focusSpace)
                    .clip(CircleShape)
                    .background(
                        if (focused) {
                            Brush.radialGradient(
                                listOf(RadioFocusGreen.copy(alpha = 0.23f), Color.Transparent),
                            )
                        } else {
                            Brush.radialGradient(
                                listOf(RadioGold.copy(alpha = 0.15f), Color.Transparent),
                            )
                        },
                    )
                    .border(
                        width = if (focused) 2.dp else 1.dp,
                        color = when {
                            focused -> RadioFocusGreen
                            else -> RadioGoldBright.copy(alpha = 0.42f)
                        },
                        shape = CircleShape,
                    ),
            )
        }

        // Core circle: the prominent button gets a radial fill and the others a vertical one. The
        // border is 2dp when focused or prominent and 1dp otherwise.
        Box(
            modifier = Modifier
                .requiredSize(baseSize)
                .clip(CircleShape)
                .background(
                    if (prominent) {
                        Brush.radialGradient(
                            listOf(
                                if (focused) RadioFocusGreen.copy(alpha = 0.24f) else RadioGold.copy(alpha = 0.25f),
                                Color(0xFF111927),
                            ),
                        )
                    } else {
                        Brush.verticalGradient(
                            listOf(
                                if (focused) RadioFocusGreen.copy(alpha = 0.2f) else Color(0x77182132),
                                Color(0x99101624),
                            ),
                        )
                    },
                )
                .border(
                    width = if (focused || prominent) 2.dp else 1.dp,
                    color = when {
                        // A disabled button is dimmed first, whatever its focus or prominence.
                        !enabled -> RadioWhiteFaint.copy(alpha = 0.5f)
                        focused -> RadioFocusGreen
                        prominent -> RadioGoldBright.copy(alpha = 0.92f)
                        else -> RadioWhiteFaint.copy(alpha = 0.92f)
                    },
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            RadioGlyphCanvas(
                glyph = glyph,
                tint = when {
                    !enabled -> RadioWhiteFaint.copy(alpha = 0.68f)
                    focused -> RadioFocusGreen
                    prominent -> RadioWhite
                    else -> RadioWhiteSoft
                },
                modifier = Modifier.requiredSize(if (prominent) 31.dp else 23.dp),
            )
        }
    }
}

/**
 * Left panel: the current program, the station name and the scrollable station list of the
 * category.
 */
@Composable
private fun RadioProgramPanel(
    stationName: String,
    programTitle: String,
    radios: List<XtreamRadio>,
    currentIndex: Int,
    favoriteRadioIds: Set<Int>,
    stationFocusRequesters: List<FocusRequester>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    backFocusRequester: FocusRequester,
    playFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    onRememberStationFocus: (Int) -> Unit,
    onStationSelected: (Int) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Scrolls the playing station into view whenever it changes. The target here is the station
    // itself, not one row above it as in the other scroll calls.
    LaunchedEffect(currentIndex, radios.size) {
        if (radios.isEmpty()) return@LaunchedEffect
        val safeIndex = currentIndex.coerceIn(0, radios.lastIndex)
        runCatching {
            listState.animateScrollToItem(
                index = safeIndex
            )
        }
    }

    val panelShape = RoundedCornerShape(if (compact) 18.dp else 24.dp)
    Column(
        modifier = modifier
            .clip(panelShape)
            .background(RadioPanel)
            .border(1.dp, RadioPanelBorder, panelShape)
            .padding(horizontal = if (compact) 14.dp else 22.dp)
            .padding(vertical = if (compact) 12.dp else 22.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(if (compact) 26.dp else 30.dp)
                    .clip(CircleShape)
                    .background(RadioPurple.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                RadioGlyphCanvas(
                    glyph = RadioGlyph.BROADCAST,
                    tint = RadioPurpleBright,
                    modifier = Modifier.size(if (compact) 15.dp else 17.dp)
                )
            }
            Spacer(modifier = Modifier.width(if (compact) 7.dp else 10.dp))
            Text(
                text = domUiLabel(DomTextKey.CURRENT_PROGRAM, "\u00c9MISSION EN COURS"),
                color = RadioPurpleBright,
                fontSize = if (compact) 12.sp else 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.8.sp
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 8.dp else 17.dp))
        Text(
            text = programTitle,
            color = RadioWhite,
            fontSize = if (compact) 19.sp else 24.sp,
            lineHeight = if (compact) 22.sp else 27.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // Shown only when a now-playing title exists, because the caller falls back to the station
        // name; a title identical to the name also hides it.
        if (programTitle != stationName) {
            Spacer(modifier = Modifier.height(if (compact) 4.dp else 9.dp))
            Text(
                text = stationName,
                color = RadioWhiteSoft,
                fontSize = if (compact) 13.sp else 15.sp,
                fontWeight = FontWeight.Normal,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 8.dp else 18.dp))
        PanelDivider()
        Spacer(modifier = Modifier.height(if (compact) 6.dp else 12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Header row with the label at the start and the station count at the end.
            Text(
                text = domStreamLabel("STATIONS DE LA CAT\u00c9GORIE"),
                color = RadioGoldBright,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.6.sp
            )
            Text(
                text = radios.size.toString(),
                color = RadioWhiteMuted,
                fontSize = if (compact) 10.sp else 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(if (compact) 5.dp else 10.dp))
        // Takes the remaining panel height, so the list scrolls inside the panel while the header
        // stays in place.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp)
        ) {
            // Keys combine stream_id and position, so a list that repeats a stream_id still
            // produces unique keys, which LazyColumn requires.
            itemsIndexed(
                items = radios,
                key = { index, radio -> "${radio.stream_id}-$index" }
            ) { index, radio ->
                // Station numbers shown to the user start at 1.
                CategoryStationRow(
                    radio = radio,
                    stationNumber = index + 1,
                    selected = index == currentIndex,
                    isFavorite = radio.stream_id in favoriteRadioIds,
                    compact = compact,
                    isFirstItem = index == 0,
                    backFocusRequester = backFocusRequester,
                    playFocusRequester = playFocusRequester,
                    favoriteFocusRequester = favoriteFocusRequester,
                    onRememberFocus = { onRememberStationFocus(index) },
                    onActivate = { onStationSelected(index) },
                    modifier = stationFocusRequesters.getOrNull(index)?.let { Modifier.focusRequester(it) } ?: Modifier
                )
            }
        }
    }
}

/**
 * One focusable row of the station list. selected marks the station playing and focus marks the
 * remote's position; the two can differ.
 */
@Composable
internal fun CategoryStationRow(
    radio: XtreamRadio,
    stationNumber: Int,
    selected: Boolean,
    isFavorite: Boolean,
    compact: Boolean,
    isFirstItem: Boolean,
    backFocusRequester: FocusRequester,
    playFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    onRememberFocus: () -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier
) {
    var isFocused by remember { mutableStateOf(false) }
    val rowShape = RoundedCornerShape(if (compact) 10.dp else 14.dp)

    Row(
        modifier = modifier
            .fillMaxWidth()
            // Directional focus targets for D-pad navigation out of the row
            .focusProperties {
                // Right leads to the favorite button, left to play, and only the first row leads
                // up to the back button. Other rows move up and down through the list by default
                // search.
                right = favoriteFocusRequester
                left = playFocusRequester
                if (isFirstItem) up = backFocusRequester
            }
            .clip(rowShape)
            .background(
                when {
                    // Focus styling takes priority over the selected styling.
                    isFocused -> RadioFocusGreen.copy(alpha = 0.14f)
                    selected -> RadioPurple.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.025f)
                }
            )
            .border(
                width = if (isFocused || selected) 1.dp else 0.dp,
                color = when {
                    isFocused -> RadioFocusGreen
                    selected -> RadioPurpleBright.copy(alpha = 0.48f)
                    else -> Color.Transparent
                },
                shape = rowShape
            )
            .onFocusChanged { focusState ->
                if (focusState.isFocused) onRememberFocus()
                // onRememberFocus runs only when the row gains focus, so highlightedIndex keeps
                // the last focused row after focus leaves the list.
                isFocused = focusState.isFocused
            }
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key.isActivationKey()) {
                    // Activation keys select at KeyDown and are consumed, so each press selects
                    // once.
                    onActivate()
                    true
                } else {
                    false
                }
            }
            .focusable()
            .clickable(onClick = onActivate)
            .padding(
                horizontal = if (compact) 7.dp else 10.dp,
                vertical = if (compact) 3.dp else 7.dp
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(if (compact) 26.dp else 34.dp)
                .clip(CircleShape)
                .background(Color(0xFF121A2A))
                .border(
                    width = 1.dp,
                    color = when {
                        isFocused -> RadioFocusGreen
                        selected -> RadioPurpleBright.copy(alpha = 0.64f)
                        else -> RadioWhiteFaint
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Falls back to the station's initials when the icon field is missing or holds a
            // placeholder.
            val logo = radio.stream_icon.toUsableLogoUrl()
            if (logo != null) {
                AsyncImage(
                    model = logo,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(4.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                Text(
                    text = radio.name.toInitials(),
                    color = if (isFocused) RadioFocusGreen else RadioGoldBright,
                    fontSize = if (compact) 9.sp else 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(Modifier.width(if (compact) 7.dp else 10.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = radio.name,
                    modifier = Modifier.weight(1f),
                    color = if (isFocused || selected) RadioWhite else RadioWhiteSoft,
                    fontSize = if (compact) 11.sp else 13.sp,
                    fontWeight = if (isFocused || selected) FontWeight.SemiBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                if (isFavorite) {
                    Spacer(Modifier.width(6.dp))
                    RadioGlyphCanvas(
                        glyph = RadioGlyph.HEART,
                        tint = RadioHeartRed,
                        modifier = Modifier.size(if (compact) 10.dp else 12.dp),
                        filled = true
                    )
                }
            }

            // Shows the 1-based position in this list, for example "Station 4" for index 3.
            Text(
                text = domUiLabel(DomTextKey.RADIO_SINGULAR, "Station") + " $stationNumber",
                color = if (isFocused) RadioFocusGreen.copy(alpha = 0.82f) else RadioWhiteFaint.copy(alpha = 0.92f),
                fontSize = if (compact) 8.sp else 10.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Broadcast marker on the row of the station playing.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            RadioGlyphCanvas(
                glyph = RadioGlyph.BROADCAST,
                tint = if (isFocused) RadioFocusGreen else RadioPurpleBright,
                modifier = Modifier.size(if (compact) 13.dp else 16.dp)
            )
        }
    }
}

/**
 * Bottom row: favorite and options buttons on the start side and the live strip with its waveform
 * filling the rest.
 */
@Composable
private fun RadioFooterPanel(
    isPlaying: Boolean,
    isBuffering: Boolean,
    isFavorite: Boolean,
    favoriteFocusRequester: FocusRequester,
    optionsFocusRequester: FocusRequester,
    controlsRightTarget: FocusRequester,
    playFocusRequester: FocusRequester,
    onMoveUpToStation: () -> Unit,
    onToggleFavorite: () -> Unit,
    onOptions: () -> Unit,
    infoPanelWidth: Dp,
    centerGap: Dp,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val radius = if (compact) 18.dp else 22.dp
    val playerShape = RoundedCornerShape(radius)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The action group has the same width as the program panel above and is followed by the
        // same gap, so the buttons line up under that panel and the live strip lines up under the
        // main stage.
        Row(
            modifier = Modifier
                .width(infoPanelWidth)
                .fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Favorite's right move goes to options; options' left move returns to favorite, and
            // its right move is left to default search. Up from either button calls
            // onMoveUpToStation.
            FooterActionButton(
                glyph = RadioGlyph.HEART,
                label = domStreamLabel(if (isFavorite) "EN FAVORI" else "AJOUTER"),
                glyphFilled = isFavorite,
                isFavoriteButton = true,
                focusRequester = favoriteFocusRequester,
                rightRequester = optionsFocusRequester,
                onMoveUpToStation = onMoveUpToStation,
                onActivate = onToggleFavorite,
                compact = compact,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )

            FooterActionButton(
                glyph = RadioGlyph.MORE,
                label = domPlayerLabel(DomPlayerTextKey.OPTIONS, "OPTIONS"),
                glyphFilled = false,
                isFavoriteButton = false,
                focusRequester = optionsFocusRequester,
                leftRequester = favoriteFocusRequester,
                rightRequester = null,
                onMoveUpToStation = onMoveUpToStation,
                onActivate = onOptions,
                compact = compact,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            )
        }

        Spacer(modifier = Modifier.width(centerGap))

        // The live strip fills whatever width is left beside the action group.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(playerShape)
                .background(Color(0xD9080E1D))
                .border(1.dp, RadioPanelBorder, playerShape)
                .padding(horizontal = if (compact) 16.dp else 22.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is purple only while playing and not buffering, matching the waveform's
            // active state; the label keeps its purple color.
            RadioGlyphCanvas(
                glyph = RadioGlyph.BROADCAST,
                tint = if (isPlaying && !isBuffering) RadioPurpleBright else RadioWhiteFaint,
                modifier = Modifier.size(if (compact) 19.dp else 21.dp),
            )
            Spacer(modifier = Modifier.width(if (compact) 10.dp else 13.dp))
            Text(
                text = domStreamLabel("DIFFUSION EN DIRECT"),
                color = RadioPurpleBright,
                fontSize = if (compact) 13.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.7.sp,
            )
            Spacer(modifier = Modifier.width(if (compact) 16.dp else 22.dp))
            FooterWaveform(
                isActive = isPlaying && !isBuffering,
                modifier = Modifier
                    .weight(1f)
                    .height(if (compact) 25.dp else 29.dp),
            )
        }
    }
}

@Composable
private fun PanelDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Transparent,
                        RadioWhiteFaint,
                        Color.Transparent,
                    )
                )
            )
    )
}

/**
 * Footer button whose D-pad routing runs in the preview handler, before Compose's default focus
 * search.
 */
@Composable
private fun FooterActionButton(
    glyph: RadioGlyph,
    label: String,
    glyphFilled: Boolean,
    isFavoriteButton: Boolean,
    focusRequester: FocusRequester,
    leftRequester: FocusRequester? = null,
    rightRequester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
    onMoveUpToStation: () -> Unit,
    blockLeft: Boolean = false,
    onActivate: () -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(if (compact) 14.dp else 18.dp)
    // Scales to 1.04 on focus over 130 ms, a smaller step than the 1.08 of the control buttons.
    val scale by animateFloatAsState(targetValue = if (focused) 1.04f else 1f, animationSpec = tween(130), label = "footerActionScale")
    // Left is cancelled, redirected, or left to default search; right and up are set only when a
    // requester exists.
    val focusProps = remember(blockLeft, leftRequester, rightRequester, upRequester) {
        { p: FocusProperties -> if (blockLeft) p.left = FocusRequester.Cancel else if (leftRequester != null) p.left = leftRequester; if (rightRequester != null) p.right = rightRequester; if (upRequester != null) p.up = upRequester }
    }
    // D-pad handling: up moves out of the footer, left may be blocked, select activates
    val onKey = remember(leftRequester, rightRequester, upRequester, onMoveUpToStation, blockLeft, onActivate) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) false
            else when (event.key) {
                // Up is always consumed. It goes to upRequester when one is set; otherwise
                // onMoveUpToStation chooses the target.
                Key.DirectionUp -> { if (upRequester != null) upRequester.requestFocus() else onMoveUpToStation(); true }
                // With blockLeft, left is swallowed so focus stays put. With no requester it
                // returns false, and default focus search runs.
                Key.DirectionLeft -> if (blockLeft) true else if (leftRequester != null) { leftRequester.requestFocus(); true } else false
                // Right moves only to an explicit requester; without one the key returns false and
                // default focus search runs.
                Key.DirectionRight -> if (rightRequester != null) { rightRequester.requestFocus(); true } else false
                // Only DirectionCenter and Enter activate here, a smaller set than
                // isActivationKey.
                Key.DirectionCenter, Key.Enter -> { onActivate(); true }
                else -> false
            }
        }
    }
    Row(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties(focusProps)
            .scale(scale)
            .clip(shape)
            .background(if (focused) RadioFocusGreen.copy(alpha = 0.16f) else Color(0xD9080E1D))
            .border(if (focused) 2.dp else 1.dp, if (focused) RadioFocusGreen else RadioPanelBorder, shape)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(onKey)
            .focusable()
            .clickable(onClick = onActivate)
            .padding(horizontal = if (compact) 8.dp else 12.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioGlyphCanvas(
            glyph = glyph,
            tint = when {
                // A filled favorite heart stays red even when focused; only the label turns green.
                isFavoriteButton && glyphFilled -> RadioHeartRed
                focused -> RadioFocusGreen
                else -> RadioWhiteSoft
            },
            modifier = Modifier.size(if (compact) 16.dp else 18.dp),
            filled = glyphFilled
        )
        Spacer(modifier = Modifier.width(if (compact) 6.dp else 8.dp))
        Text(
            text = domStreamLabel(label),
            color = if (focused) RadioFocusGreen else RadioWhiteSoft,
            fontSize = if (compact) 11.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.5.sp,
            maxLines = 1
        )
    }
}

private fun emptyRadioOptionsAction() = Unit

// Cycles the sleep timer through off -> 15 -> 30 -> 60 -> 120 -> off (minutes).
private fun selectSleepTimer(
    minutes: Int,
    onSelect: (Int) -> Unit
) {
    // Any value outside the cycle, such as 45 or a negative number, resets to 0, which turns the
    // timer off.
    val next = when (minutes) {
        0 -> 15
        15 -> 30
        30 -> 60
        60 -> 120
        else -> 0
    }
    onSelect(next)
}

private fun readRadioOptionsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeRadioOptionsFlag(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Sets only up and down; the other directions keep default search.
 */
private fun radioOptionsFocusLinks(
    sleepTimerRequester: FocusRequester,
    equalizerRequester: FocusRequester,
    properties: FocusProperties
) {
    properties.up = sleepTimerRequester
    properties.down = equalizerRequester
}

/**
 * Copies focus into a state flag, which is true exactly while the element is focused.
 */
private fun radioOptionsFocusFlagUpdate(state: MutableState<Boolean>, it: FocusState) =
    writeRadioOptionsFlag(state, it.isFocused)

/**
 * Row of the options modal with a title and a value. The activation keys and both side arrows run
 * onActivate.
 */
@Composable
private fun ModalOptionRow(
    title: String,
    valueText: String,
    focusRequester: FocusRequester,
    upRequester: FocusRequester,
    downRequester: FocusRequester,
    onActivate: () -> Unit,
    compact: Boolean
) {
    val focused = remember { mutableStateOf(false) }
    val rowShape = RoundedCornerShape(11.dp)

    Row(
        modifier = Modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // up and down always point to the given neighbours, so the modal's rows form a
                // loop in both directions, from sleep timer through reconnect to close and back.
                up = upRequester
                down = downRequester
            }
            .fillMaxWidth()
            .height(if (compact) 40.dp else 44.dp)
            .clip(rowShape)
            .background(
                if (focused.value) {
                    premiumDialogViolet.copy(alpha = 0.19f)
                } else {
                    premiumDialogCard
                }
            )
            .border(
                width = if (focused.value) 2.dp else 1.dp,
                color = if (focused.value) {
                    premiumDialogFocusBorder
                } else {
                    premiumDialogViolet.copy(alpha = 0.30f)
                },
                shape = rowShape
            )
            .onFocusChanged { focused.value = it.isFocused }
            .onPreviewKeyEvent {
                // Left and right activate the row too, so on the sleep timer row either arrow
                // advances the cycle. Each press is handled at KeyDown.
                if (it.type == KeyEventType.KeyDown && (
                        it.key.isActivationKey() ||
                            it.key == Key.DirectionLeft ||
                            it.key == Key.DirectionRight
                        )
                ) {
                    onActivate()
                    true
                } else {
                    false
                }
            }
            .focusable()
            .clickable { onActivate() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = if (focused.value) premiumDialogFocusBorder else RadioWhite,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.Medium
        )

        Text(
            text = valueText,
            color = if (focused.value) premiumDialogFocusBorder else premiumDialogLightViolet,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Black screen shown while protection is active.
 */
@Composable
private fun OledScreenProtectionOverlay(stationName: String, clockText: String) {
    // Covers the whole screen with 96% black and dim text in the bottom-start corner. It has no
    // key or click handling of its own.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.96f))
            .padding(40.dp),
        contentAlignment = Alignment.BottomStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Three lines of dim text: the mode with the clock, the station now playing, and a
            // hint to press a key.
            Text(
                "${domStreamLabel("MODE PROTECTION OLED")} · $clockText",
                color = Color.DarkGray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "${domUiLabel(DomTextKey.NOW_PLAYING, "Lecture en cours")} : $stationName",
                color = Color.Gray.copy(alpha = 0.6f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                domStreamLabel("Appuyez sur n'importe quelle touche pour réveiller l'écran"),
                color = Color.DarkGray,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Thin waveform of the footer's live strip.
 */
@Composable
private fun FooterWaveform(
    isActive: Boolean,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "footerWave")
    val phase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(1450, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "footerWavePhase"
    )
    // Inactive bars freeze the phase, although their height ignores it anyway, being a flat 3dp.
    val wavePhase = if (isActive) phase else 0f

    Canvas(modifier = modifier) {
        val count = 72
        val baseY = size.height / 2f
        // Bars span the full width: the first sits at the left edge, the last at the right edge.
        val spacing = size.width / (count - 1).coerceAtLeast(1)
        repeat(count) { index ->
            val x = index * spacing
            // centerBoost is 0 at the first bar and 1 halfway along, at index 36; the last bar,
            // index 71, gets sin(π/72) ≈ 0.04.
            val centerBoost = sin(index / count.toFloat() * PI).absoluteValue.toFloat()
            // Active bars are 3dp plus up to 13dp of ripple, so at most 16dp tall; inactive bars
            // are a flat 3dp.
            val wave = if (isActive) {
                val ripple = sin(wavePhase + index * 0.34f).absoluteValue
                3.dp.toPx() + 13.dp.toPx() * ripple * centerBoost
            } else {
                3.dp.toPx()
            }
            val color = if (isActive) RadioPurpleBright.copy(alpha = 0.9f) else RadioWhiteFaint
            drawLine(
                color = color,
                start = Offset(x, baseY - wave / 2f),
                end = Offset(x, baseY + wave / 2f),
                strokeWidth = 1.7.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}

@Composable
private fun RadioGlyphCanvas(
    glyph: RadioGlyph,
    tint: Color,
    modifier: Modifier = Modifier,
    filled: Boolean = false
) {
    // The glyphs of RadioGlyph are drawn by drawRadioGlyph, scaled to the canvas.
    Canvas(modifier = modifier) {
        drawRadioGlyph(glyph, tint, filled)
    }
}

private fun DrawScope.drawRadioGlyph(
    glyph: RadioGlyph,
    color: Color,
    filled: Boolean = false,
) {
    val w = size.width
    val h = size.height
    // Stroke width is 9% of the smaller side but at least 1.4 px, for example 4.14 px for a 46 px
    // glyph.
    val stroke = Stroke(width = (size.minDimension * 0.09f).coerceAtLeast(1.4f), cap = StrokeCap.Round)
    val center = Offset(w / 2f, h / 2f)
    // Each branch draws in fractions of the canvas size, so a glyph scales with its modifier.
    // Outlines use the stroke, while triangles, bars and dots are filled.
    when (glyph) {
        // A curved arrow pointing left: the curve ends at (0.28, 0.31), and two short strokes from
        // that point form the arrowhead.
        RadioGlyph.BACK -> {
            val path = Path().apply {
                moveTo(w * 0.79f, h * 0.72f)
                cubicTo(w * 0.84f, h * 0.44f, w * 0.67f, h * 0.30f, w * 0.43f, h * 0.31f)
                lineTo(w * 0.28f, h * 0.31f)
            }
            drawPath(path, color, style = stroke)
            drawLine(color, Offset(w * 0.28f, h * 0.31f), Offset(w * 0.45f, h * 0.16f), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(w * 0.28f, h * 0.31f), Offset(w * 0.45f, h * 0.47f), stroke.width, StrokeCap.Round)
        }
        // Four cubic curves meet at the bottom point and at the top notch; filled selects a solid
        // fill instead of the outline stroke.
        RadioGlyph.HEART -> {
            val path = Path().apply {
                moveTo(w * 0.5f, h * 0.82f)
                cubicTo(w * 0.15f, h * 0.61f, w * 0.12f, h * 0.31f, w * 0.33f, h * 0.25f)
                cubicTo(w * 0.44f, h * 0.22f, w * 0.5f, h * 0.31f, w * 0.5f, h * 0.31f)
                cubicTo(w * 0.5f, h * 0.31f, w * 0.56f, h * 0.22f, w * 0.67f, h * 0.25f)
                cubicTo(w * 0.88f, h * 0.31f, w * 0.85f, h * 0.61f, w * 0.5f, h * 0.82f)
                close()
            }
            if (filled) drawPath(path, color, style = Fill) else drawPath(path, color, style = stroke)
        }
        // Bar on the left with a filled triangle pointing toward it; NEXT is the mirror image.
        RadioGlyph.PREVIOUS -> {
            drawLine(color, Offset(w * 0.25f, h * 0.25f), Offset(w * 0.25f, h * 0.75f), stroke.width, StrokeCap.Round)
            val path = Path().apply {
                moveTo(w * 0.72f, h * 0.23f)
                lineTo(w * 0.34f, h * 0.50f)
                lineTo(w * 0.72f, h * 0.77f)
                close()
            }
            drawPath(path, color)
        }
        RadioGlyph.NEXT -> {
            drawLine(color, Offset(w * 0.75f, h * 0.25f), Offset(w * 0.75f, h * 0.75f), stroke.width, StrokeCap.Round)
            val path = Path().apply {
                moveTo(w * 0.28f, h * 0.23f)
                lineTo(w * 0.66f, h * 0.50f)
                lineTo(w * 0.28f, h * 0.77f)
                close()
            }
            drawPath(path, color)
        }
        RadioGlyph.PLAY -> {
            val path = Path().apply {
                moveTo(w * 0.34f, h * 0.22f)
                lineTo(w * 0.75f, h * 0.50f)
                lineTo(w * 0.34f, h * 0.78f)
                close()
            }
            drawPath(path, color)
        }
        // Two filled bars, each 15% wide and 56% tall, with a gap between them.
        RadioGlyph.PAUSE -> {
            drawRoundRect(color, Offset(w * 0.29f, h * 0.22f), Size(w * 0.15f, h * 0.56f))
            drawRoundRect(color, Offset(w * 0.56f, h * 0.22f), Size(w * 0.15f, h * 0.56f))
        }
        RadioGlyph.MORE -> {
            drawCircle(color, radius = w * 0.07f, center = Offset(w * 0.25f, h * 0.5f))
            drawCircle(color, radius = w * 0.07f, center = center)
            drawCircle(color, radius = w * 0.07f, center = Offset(w * 0.75f, h * 0.5f))
        }
        // A center dot plus two pairs of arcs. The inner arcs sweep 108° around 0° and 180°
        // (-54..54 and 126..234), and the outer arcs sweep 96° (-48..48 and 132..228) with a
        // slightly thinner stroke.
        RadioGlyph.BROADCAST -> {
            drawCircle(color, radius = w * 0.10f, center = center)
            drawArc(
                color = color,
                startAngle = -54f,
                sweepAngle = 108f,
                useCenter = false,
                topLeft = Offset(w * 0.28f, h * 0.28f),
                size = Size(w * 0.44f, h * 0.44f),
                style = stroke,
            )
            drawArc(
                color = color,
                startAngle = 126f,
                sweepAngle = 108f,
                useCenter = false,
                topLeft = Offset(w * 0.28f, h * 0.28f),
                size = Size(w * 0.44f, h * 0.44f),
                style = stroke,
            )
            drawArc(
                color = color,
                startAngle = -48f,
                sweepAngle = 96f,
                useCenter = false,
                topLeft = Offset(w * 0.12f, h * 0.12f),
                size = Size(w * 0.76f, h * 0.76f),
                style = Stroke(width = stroke.width * 0.86f, cap = StrokeCap.Round),
            )
            drawArc(
                color = color,
                startAngle = 132f,
                sweepAngle = 96f,
                useCenter = false,
                topLeft = Offset(w * 0.12f, h * 0.12f),
                size = Size(w * 0.76f, h * 0.76f),
                style = Stroke(width = stroke.width * 0.86f, cap = StrokeCap.Round),
            )
        }
        RadioGlyph.SPEAKER -> {
            val path = Path().apply {
                moveTo(w * 0.18f, h * 0.39f)
                lineTo(w * 0.34f, h * 0.39f)
                lineTo(w * 0.53f, h * 0.22f)
                lineTo(w * 0.53f, h * 0.78f)
                lineTo(w * 0.34f, h * 0.61f)
                lineTo(w * 0.18f, h * 0.61f)
                close()
            }
            drawPath(path, color)
            drawArc(
                color = color,
                startAngle = -55f,
                sweepAngle = 110f,
                useCenter = false,
                topLeft = Offset(w * 0.42f, h * 0.31f),
                size = Size(w * 0.34f, h * 0.38f),
                style = stroke,
            )
            drawArc(
                color = color,
                startAngle = -52f,
                sweepAngle = 104f,
                useCenter = false,
                topLeft = Offset(w * 0.40f, h * 0.18f),
                size = Size(w * 0.52f, h * 0.64f),
                style = Stroke(width = stroke.width * 0.82f, cap = StrokeCap.Round),
            )
        }
        RadioGlyph.CLOCK -> {
            drawCircle(color, radius = size.minDimension * 0.38f, center = center, style = Stroke(width = stroke.width))
            drawLine(color, center, Offset(w * 0.50f, h * 0.29f), stroke.width, StrokeCap.Round)
            drawLine(color, center, Offset(w * 0.66f, h * 0.56f), stroke.width, StrokeCap.Round)
        }
        RadioGlyph.MUSIC -> {
            drawLine(color, Offset(w * 0.48f, h * 0.20f), Offset(w * 0.48f, h * 0.68f), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(w * 0.48f, h * 0.20f), Offset(w * 0.78f, h * 0.14f), stroke.width, StrokeCap.Round)
            drawLine(color, Offset(w * 0.78f, h * 0.14f), Offset(w * 0.78f, h * 0.58f), stroke.width, StrokeCap.Round)
            drawCircle(color, radius = w * 0.13f, center = Offset(w * 0.35f, h * 0.72f))
            drawCircle(color, radius = w * 0.13f, center = Offset(w * 0.65f, h * 0.62f))
        }
        RadioGlyph.GLOBE -> {
            drawCircle(color, radius = size.minDimension * 0.40f, center = center, style = Stroke(width = stroke.width))
            drawOval(color, topLeft = Offset(w * 0.36f, h * 0.10f), size = Size(w * 0.28f, h * 0.80f), style = Stroke(width = stroke.width * 0.78f))
            drawLine(color, Offset(w * 0.12f, h * 0.50f), Offset(w * 0.88f, h * 0.50f), stroke.width * 0.78f)
        }
        RadioGlyph.MESSAGE -> {
            val path = Path().apply {
                moveTo(w * 0.16f, h * 0.20f)
                lineTo(w * 0.84f, h * 0.20f)
                lineTo(w * 0.84f, h * 0.66f)
                lineTo(w * 0.53f, h * 0.66f)
                lineTo(w * 0.33f, h * 0.83f)
                lineTo(w * 0.33f, h * 0.66f)
                lineTo(w * 0.16f, h * 0.66f)
                close()
            }
            drawPath(path, color, style = stroke)
        }
        // Five bars of width 0.11w with gaps of 0.075w, starting at 0.12w, so the last one ends at
        // 0.12 + 4 × 0.185 + 0.11 = 0.97w. Heights are 28, 48, 72, 52 and 34% of h, each centered
        // vertically.
        RadioGlyph.QUALITY -> {
            val unit = w * 0.11f
            val gap = w * 0.075f
            listOf(0.28f, 0.48f, 0.72f, 0.52f, 0.34f).forEachIndexed { index, value ->
                val barHeight = h * value
                val left = w * 0.12f + index * (unit + gap)
                val top = (h - barHeight) / 2f
                drawRoundRect(color, Offset(left, top), Size(unit, barHeight))
            }
        }
    }
}

// Clock text that refreshes every 30 seconds while the composable is active.
@Composable
private fun rememberClockText(context: Context): String {
    // Keyed on context, so a new context restarts both the text and the loop.
    var timeText by remember(context) { mutableStateOf(formatDomCurrentTime(context)) }
    LaunchedEffect(context) {
        // The loop is cancelled with the composition, so it stops when the caller leaves.
        while (true) {
            timeText = formatDomCurrentTime(context)
            delay(30000L)
        }
    }
    return timeText
}

/**
 * Shared by the station rows, the control buttons, the modal rows and the back button;
 * FooterActionButton checks its own smaller pair.
 */
internal fun Key.isActivationKey(): Boolean =
    this == Key.DirectionCenter ||
        this == Key.Enter ||
        this == Key.NumPadEnter ||
        this == Key.Spacebar

// Two letters for a single word, otherwise the first letter of each of the first two words.
private fun String.toInitials(): String {
    // Splitting on single spaces and dropping blanks tolerates repeated spaces. For example, "
    // radio   nova " gives "RN", "jazz" gives "JA", and a blank name gives an empty string.
    val parts = trim().split(" ").filter { it.isNotBlank() }
    if (parts.isEmpty()) return ""
    if (parts.size == 1) return parts.first().take(2).uppercase(Locale.getDefault())
    return (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.getDefault())
}

// Prefers the explicit stream URL, then the direct source, and finally builds an Xtream live URL.
private fun XtreamRadio.resolveStreamUrl(playlist: Playlist): String {
    val streamUrl = stream_url.trim()
    // The literal "null", in any case, counts as missing, just like an empty value.
    if (streamUrl.isNotEmpty() && !streamUrl.equals("null", true)) return streamUrl
    val direct = directSource?.trim()
    if (!direct.isNullOrEmpty() && !direct.equals("null", true)) return direct
    // A missing or "null" extension becomes an empty string before it is passed on.
    val extension = containerExtension?.trim()?.trimStart(*charArrayOf())
        ?.let { ext -> ext.takeIf { it.isNotEmpty() && !it.equals("null", true) } ?: "" }
        ?: ""
    val requestPlaylist = forXtreamApiRequest(playlist)
    // With no server address or a non-positive stream_id there is nothing to build, so the empty
    // string signals failure to the load effect.
    if (requestPlaylist.server.trim().trimEnd(*charArrayOf()).isEmpty() || stream_id <= 0) return ""
    return xtreamMediaStreamUrl(requestPlaylist, "live", stream_id.toString(), extension)
}

/**
 * Returns the trimmed value unless it is empty or one of the placeholders "null", "none" or "0"; a
 * null receiver also gives null.
 */
private fun String?.toUsableLogoUrl(): String? {
    val value = this?.trim() ?: ""
    if (value.isNotEmpty() &&
        !value.equals("null", true) &&
        !value.equals("none", true) &&
        !value.equals("", true) &&
        value != "0"
    ) return value
    return null
}

/**
 * Round back button of the top bar. Its preview handler consumes the activation keys, so they
 * never reach clickable's own key handling.
 */
@Composable
private fun BackButton(
    compact: Boolean,
    focusRequester: FocusRequester,
    onMoveDownToFirstStation: () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var isFocused by remember { mutableStateOf(false) }
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isFocused) 1.08f else 1f,
        animationSpec = tween(130),
        label = "backScale",
    )
    val size = if (compact) 42.dp else 48.dp
    val background = if (isFocused) RadioFocusGreen.copy(alpha = 0.18f) else Color.Black.copy(alpha = 0.32f)
    val border = if (isFocused) RadioFocusGreen else RadioGold.copy(alpha = 0.78f)

    Box(
        modifier = modifier
            .focusRequester(focusRequester)
            .focusProperties {
                // Left and right are cancelled so the D-pad cannot leave the button sideways; down
                // is handled by the key handler instead.
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .scale(scale)
            .size(size)
            .clip(CircleShape)
            .background(background)
            .border(if (isFocused) 2.dp else 1.5.dp, border, CircleShape)
            .onFocusChanged { isFocused = it.isFocused }
            .onPreviewKeyEvent { event ->
                // Activation keys click on release; down moves to the first station,
                // left and right are consumed so focus stays on the button.
                when {
                    event.key.isActivationKey() -> {
                        if (event.type == KeyEventType.KeyUp) {
                            onClick()
                            true
                        } else {
                            // The press itself is consumed without action, so a single press
                            // produces exactly one onClick.
                            true
                        }
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown -> {
                        onMoveDownToFirstStation()
                        true
                    }
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft -> true
                    event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight -> true
                    else -> false
                }
            }
            .focusable()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        RadioGlyphCanvas(
            glyph = RadioGlyph.BACK,
            tint = if (isFocused) RadioFocusGreen else RadioWhite,
            modifier = Modifier.size(if (compact) 23.dp else 27.dp),
        )
    }
}

/**
 * Draws a faint center line and 64 bars. pulse is read at draw time, so a change in its value
 * redraws the bars.
 */
private fun DrawScope.drawWaveform(
    isPlaying: Boolean,
    phase: Float,
    pulse: State<Float>
) {
    val centerY = size.height / 2f
    val barCount = 64
    // 63 gaps across the width, so the first bar is at x = 0 and the last at the right edge.
    val spacing = size.width / (barCount - 1).coerceAtLeast(1).toFloat()
    drawLine(
        color = RadioPurpleBright.copy(alpha = 0.20f),
        start = Offset(0f, centerY),
        end = Offset(size.width, centerY),
        strokeWidth = 1.dp.toPx(),
        cap = StrokeCap.Round
    )
    for (index in 0 until barCount) {
        val x = index * spacing

        val movingShape = if (isPlaying) {
            val mainWave = abs(sin(phase + index * 0.37f))
            val secondaryWave = abs(cos(phase * 0.83f + index * 0.27f))
            // Bars fade to their minimum height toward both ends of the waveform.
            val calmness = sin(index / (barCount - 1f) * PI).toFloat()

            // Playing bars are 4dp plus up to 30dp and 10dp from two sine terms, so they reach at
            // most 44dp when pulse and calmness are 1.
            4.dp.toPx() +
                30.dp.toPx() * mainWave * pulse.value * calmness +
                10.dp.toPx() * secondaryWave * pulse.value * calmness
        } else {
            4.dp.toPx()
        }

        // Opacity follows pulse, from 0.28 at pulse 0 up to 0.90 at pulse 1.
        val barColor = RadioPurpleBright.copy(alpha = pulse.value * 0.62f + 0.28f)
        val halfHeight = movingShape / 2f

        drawLine(
            color = barColor,
            start = Offset(x, centerY - halfHeight),
            end = Offset(x, centerY + halfHeight),
            strokeWidth = 2.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

@Composable
private fun LiveBadge(
    label: String,
    tint: Color,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // The dot's alpha swings from 0.35 to 1 over 1.15 s and back. The outline and background use
    // the caller's tint at fixed alphas.
    val transition = rememberInfiniteTransition(label = "liveBadge")
    val dotAlpha = transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 1.00f,
        animationSpec = infiniteRepeatable(
            animation = tween(1150, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "liveBadgeDotAlpha"
    )

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(tint.copy(alpha = 0.12f))
            .border(1.dp, tint.copy(alpha = 0.46f), RoundedCornerShape(18.dp))
            .padding(horizontal = if (compact) 13.dp else 14.dp, vertical = if (compact) 6.dp else 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        RadioGlyphCanvas(
            glyph = RadioGlyph.BROADCAST,
            tint = tint.copy(alpha = dotAlpha.value),
            modifier = Modifier.size(if (compact) 16.dp else 17.dp)
        )
        Spacer(modifier = Modifier.width(if (compact) 7.dp else 9.dp))
        // Text color ignores tint: red for the raw offline label and purple for every other
        // status.
        Text(
            text = domStreamLabel(label),
            color = if (label == "HORS LIGNE") RadioError else RadioPurpleBright,
            fontSize = if (compact) 12.sp else 13.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.0.sp
        )
    }
}

@Composable
private fun RadioControlRow(
    isPlaying: Boolean,
    hasSeveralStations: Boolean,
    previousFocusRequester: FocusRequester,
    playFocusRequester: FocusRequester,
    nextFocusRequester: FocusRequester,
    favoriteFocusRequester: FocusRequester,
    optionsFocusRequester: FocusRequester,
    backFocusRequester: FocusRequester,
    onMoveLeftToCurrentStation: () -> Unit,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(17.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Previous and next are enabled only when there are several stations. Up leads to favorite
        // from previous and play, and to options from next. Down always leads to back. Play is
        // the prominent button.
        RadioControlButton(
            glyph = RadioGlyph.PREVIOUS,
            enabled = hasSeveralStations,
            prominent = false,
            focusRequester = previousFocusRequester,
            onActivate = onPrevious,
            customRightRequester = playFocusRequester,
            customDownRequester = backFocusRequester,
            customUpRequester = favoriteFocusRequester,
            onCustomLeft = onMoveLeftToCurrentStation
        )
        RadioControlButton(
            glyph = if (isPlaying) RadioGlyph.PAUSE else RadioGlyph.PLAY,
            enabled = true,
            prominent = true,
            focusRequester = playFocusRequester,
            onActivate = onPlayPause,
            customLeftRequester = previousFocusRequester,
            customRightRequester = nextFocusRequester,
            customDownRequester = backFocusRequester,
            customUpRequester = favoriteFocusRequester
        )
        // Next has no right override, so moving right from it uses default search.
        RadioControlButton(
            glyph = RadioGlyph.NEXT,
            enabled = hasSeveralStations,
            prominent = false,
            focusRequester = nextFocusRequester,
            onActivate = onNext,
            customLeftRequester = playFocusRequester,
            customDownRequester = backFocusRequester,
            customUpRequester = optionsFocusRequester
        )
    }
}

/**
 * Options sheet for the current station: sleep timer, black-screen protection, forced reconnect, a
 * read-only diagnostic block and a close button. Every flag it changes belongs to the caller and
 * is changed through the callbacks.
 */
@Composable
private fun RadioOptionsModal(
    radio: XtreamRadio,
    bitrate: String,
    isBuffering: Boolean,
    sleepTimerMinutes: Int,
    onSleepTimerChange: (Int) -> Unit,
    onActivateScreenProtection: () -> Unit,
    onForceReconnect: () -> Unit,
    onClose: () -> Unit,
    optionsFocusRequester: FocusRequester,
    compact: Boolean
) {
    // Requesters local to the modal, which exist only while it is shown.
    val sleepTimerFocusRequester = remember { FocusRequester() }
    val screenProtectionFocusRequester = remember { FocusRequester() }
    val forceReconnectFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    val dialogShape = rememberPremiumDialogShape()
    // Puts focus on the sleep timer row shortly after the modal appears; the delay lets the rows
    // attach their requesters first.
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { sleepTimerFocusRequester.requestFocus() }
    }
    // When the modal leaves, freeFocus is called on the options button's requester, and
    // runCatching covers a requester that is not attached.
    DisposableEffect(Unit) {
        onDispose { runCatching { optionsFocusRequester.freeFocus() } }
    }

    // A translucent scrim over the whole player, with the dialog column centered on it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.30f))
            .clickable(enabled = false) { },
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(if (compact) 380.dp else 430.dp)
                .premiumDialogSurface(dialogShape)
                .padding(if (compact) 14.dp else 18.dp),

            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(domPlayerLabel(DomPlayerTextKey.OPTIONS, "OPTIONS DE LA STATION"), color = Color(0xFFF8F6FB), fontSize = if (compact) 16.sp else 18.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp)
            PremiumDialogTitleDivider()

            // Activating passes the current minutes, and the caller's selectSleepTimer turns them
            // into the next step of the cycle. The value shows "Désactivée" at 0, a French "n min"
            // text, or the localized minutes value.
            ModalOptionRow(
                title = domPlayerLabel(DomPlayerTextKey.SLEEP, "Minuterie de veille"),
                valueText = if (sleepTimerMinutes == 0) domPlayerEnumLabel("Désactivée") else if (LocalDomLanguageController.current.language == DomAppLanguage.FRENCH) "$sleepTimerMinutes min" else domPlayerValue(DomPlayerTextKey.MINUTES_VALUE, sleepTimerMinutes.toString()),
                focusRequester = sleepTimerFocusRequester,
                upRequester = closeFocusRequester,
                downRequester = screenProtectionFocusRequester,
                onActivate = { onSleepTimerChange(sleepTimerMinutes) },
                compact = compact
            )
            ModalOptionRow(
                title = domStreamLabel("Mode Écran Noir (Anti-brûlure)"),

                valueText = domCommonText(DomCommonTextKey.ENABLE),
                focusRequester = screenProtectionFocusRequester,
                upRequester = sleepTimerFocusRequester,
                downRequester = forceReconnectFocusRequester,
                onActivate = onActivateScreenProtection,
                compact = compact
            )
            ModalOptionRow(
                title = domStreamLabel("Forcer la reconnexion audio"),
                valueText = domStreamLabel("RECHARGER"),
                focusRequester = forceReconnectFocusRequester,
                upRequester = screenProtectionFocusRequester,
                downRequester = closeFocusRequester,
                onActivate = onForceReconnect,
                compact = compact
            )
            Column(
                modifier = Modifier

                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(premiumDialogCard.copy(alpha = 0.92f))
                    .border(1.dp, premiumDialogViolet.copy(alpha = 0.30f), RoundedCornerShape(11.dp))
                    .padding(11.dp, 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(domStreamLabel("DIAGNOSTIC DU FLUX EN DIRECT"), color = premiumDialogLightViolet, fontSize = if (compact) 9.sp else 10.sp, fontWeight = FontWeight.Bold)
                // A null extension is shown as TS.
                Text("ID ${domUiLabel(DomTextKey.RADIO_SINGULAR, "Station")} : #${radio.stream_id} · ${domUiLabel(DomTextKey.FORMAT_LABEL, "Format")} : ${radio.containerExtension?.uppercase() ?: "TS"}", color = RadioWhiteSoft, fontSize = if (compact) 10.sp else 11.sp)
                // The French text is built inline; other languages go through the localization
                // helpers.
                Text(
                    if (LocalDomLanguageController.current.language == DomAppLanguage.FRENCH) "Qualité : $bitrate · État : ${if (isBuffering) "Mémoire tampon..." else "Buffer Stable 100%"}" else "${domPlayerText(DomPlayerTextKey.BITRATE)} : $bitrate · ${domText(DomTextKey.STATUS_LABEL)} : ${domStreamLabel(if (isBuffering) "Mémoire tampon..." else "Stable")}", color = RadioWhiteMuted, fontSize = if (compact) 10.sp else 11.sp)
            }
            Spacer(Modifier.height(2.dp))

            // Kept inside the Column scope so that only the close button's styling reads it.
            var closeFocused by remember { mutableStateOf(false) }
            Box(
                modifier = Modifier
                    .focusRequester(closeFocusRequester)
                    .focusProperties {
                        // previous and next serve Tab-style navigation and link close back to the
                        // first row. Up and down come from the rows' own links or default search.
                        previous = forceReconnectFocusRequester
                        next = sleepTimerFocusRequester
                    }
                    .fillMaxWidth()
                    .height(if (compact) 38.dp else 42.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (closeFocused) premiumDialogViolet.copy(alpha = 0.20f) else premiumDialogCard)
                    .border(if (closeFocused) 2.dp else 1.dp, if (closeFocused) premiumDialogFocusBorder else premiumDialogViolet.copy(alpha = 0.34f), RoundedCornerShape(11.dp))
                    .onFocusChanged { closeFocused = it.isFocused }
                    .onPreviewKeyEvent { if (it.type == KeyEventType.KeyDown && it.key.isActivationKey()) { onClose(); true } else false }
                    .focusable()
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    domUiLabel(DomTextKey.CLOSE, "FERMER LE MENU"),
                    color = if (closeFocused) premiumDialogFocusBorder else RadioWhite,
                    fontSize = if (compact) 12.sp else 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
