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

private const val FOOTER_WAVE_BAR_COUNT = 72
private const val MAIN_WAVE_BAR_COUNT = 64
private const val MAX_AUTOMATIC_RETRY = 4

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

@Composable fun RadioPlayerScreen(
    radios: List<XtreamRadio>,
    startIndex: Int,
    playlist: Playlist,
    onClose: (Int) -> Unit,
    favoriteRadioIds: Set<Int> = emptySet(),
    onToggleFavorite: (XtreamRadio) -> Unit = {},
    onOptions: (XtreamRadio) -> Unit = {}
) {
    // Returns before any state is remembered. With an empty list, coerceIn(0, lastIndex = -1)
    // would throw.
    if (radios.isEmpty()) return
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()

    val firstFocus = remember { FocusRequester() }
    val previousFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val nextFocus = remember { FocusRequester() }
    val favoriteFocus = remember { FocusRequester() }
    val optionsFocus = remember { FocusRequester() }
    // Keyed on the stream ids, so a new list with the same ids keeps the same requesters.
    val focusRequesters = radios.map { it.stream_id }.let { remember(it) { List(radios.size) { FocusRequester() } } }

    var currentIndex by remember { mutableIntStateOf(startIndex.coerceIn(0, radios.lastIndex)) }
    val currentRadio = radios[currentIndex]
    var isBuffering by remember { mutableStateOf(true) }
    var isPlaying by remember { mutableStateOf(false) }
    var nowPlaying by remember { mutableStateOf<String?>(null) }
    var streamBitrate by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var retryAttempt by remember { mutableIntStateOf(0) }
    var retryToken by remember { mutableIntStateOf(0) }
    var sleepMenuVisible by remember { mutableStateOf(false) }
    var sleepTimerMinutes by remember { mutableIntStateOf(0) }
    var volumePanelVisible by remember { mutableStateOf(false) }
    var highlightedIndex by remember { mutableIntStateOf(currentIndex) }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = (currentIndex - 1).coerceAtLeast(0))
    val audioManager = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    val playHighlightedStation: () -> Unit = remember(radios, scope, listState, focusRequesters) {
        {
            val target = highlightedIndex.coerceIn(0, radios.lastIndex)
            // Picking the station already playing does not touch currentIndex. The stream is
            // therefore not reloaded; only scrolling and focus happen.
            if (target != currentIndex) {
                isPlaying = false
                isBuffering = true
                currentIndex = target
            }
            scope.launch {
                // Scrolls to one item before the target so the previous station stays visible
                // above it, matching the initial list position.
                listState.animateScrollToItem((target - 1).coerceAtLeast(0))
                runCatching { focusRequesters[target].requestFocus() }
            }
        }
    }

    // With a single station there is no "previous" button, so the panel is entered on play.
    val panelEntryFocus = if (radios.size > 1) previousFocus else playFocus
    val clockText = rememberClockText(context)

    val player = remember {
        // Playback waits for at least 15 s buffered and fills up to 90 s. It starts after 2 s, or
        // after 8 s following a rebuffer. Time thresholds take priority over the byte target.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 90_000, 2_000, 8_000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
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
                // Passing true lets the player handle audio focus itself, pausing or ducking when
                // another app takes it.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(),
                    true
                )
                // Pauses when headphones or another audio output is disconnected.
                setHandleAudioBecomingNoisy(true)
                playWhenReady = true
                volume = 1f
            }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Pauses on ON_STOP. Nothing resumes playback on return; the user presses play.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on currentRadio so onClose receives the stream id of the station playing at close
    // time, not the one at first composition.
    val closePlayer: () -> Unit = remember(player, onClose, currentRadio) {
        {
            player.stop()
            onClose(currentRadio.stream_id)
        }
    }

    // Back first closes the volume panel, then the sleep menu, and only then the player. The key
    // handler below keeps the same order for Back and Escape.
    BackHandler {
        when {
            volumePanelVisible -> volumePanelVisible = false
            sleepMenuVisible -> sleepMenuVisible = false
            else -> closePlayer()
        }
    }

    // Setting a new duration cancels the running delay. Zero or less disables the timer. For
    // example, 30 gives 1 800 000 ms.
    LaunchedEffect(sleepTimerMinutes) {
        if (sleepTimerMinutes <= 0) return@LaunchedEffect
        delay(sleepTimerMinutes * 60 * 1000L)
        runCatching {
            if (player.isPlaying) player.pause()
        }
        sleepTimerMinutes = 0
    }

    // The player is remembered without keys and is released only here, when the screen leaves
    // composition. The listener is removed first.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                isPlaying = false
                // Bumping retryToken restarts the load effect keyed on it. After four failed
                // attempts the error is shown instead, and retryAttempt only returns to 0 on
                // STATE_READY or a manual retry.
                if (retryAttempt < MAX_AUTOMATIC_RETRY) {
                    retryAttempt += 1
                    retryToken += 1
                } else {
                    isBuffering = false
                    errorMessage = error.errorCodeName
                }
            }

            override fun onIsPlayingChanged(isPlayingNow: Boolean) {
                isPlaying = isPlayingNow
            }

            override fun onPlaybackStateChanged(state: Int) {
                // IDLE and ENDED also clear isBuffering, not only READY.
                isBuffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    errorMessage = null
                    retryAttempt = 0
                }
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                nowPlaying = mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() }
            }

            override fun onTracksChanged(tracks: Tracks) {
                // Takes the first positive bitrate across all groups, skipping unset values. For
                // example, 128000 shows as "128 kbps".
                val bitrate = tracks.groups.firstNotNullOfOrNull { group ->
                    (0 until group.length).map { group.getTrackFormat(it).bitrate }.firstOrNull { it > 0 }
                }
                streamBitrate = bitrate?.let { "${it / 1000} kbps" }
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // Changing station or retryToken cancels any pending back-off delay and reloads the stream
    // from scratch.
    LaunchedEffect(currentIndex, retryToken) {
        // Automatic retries back off exponentially: 1 s, 2 s, 4 s, ...
        if (retryAttempt > 0) {
            // With MAX_AUTOMATIC_RETRY at 4 the longest wait is 1000 shl 3 = 8 000 ms. A manual
            // retry sets retryAttempt to 0, so it reloads at once.
            delay(1000L shl (retryAttempt - 1))
        }
        nowPlaying = null
        streamBitrate = null
        errorMessage = null
        isBuffering = true
        val url = resolveStreamUrl(currentRadio, playlist)
        // A blank URL is not retried automatically, because no player error is raised for it.
        if (url.isBlank()) {
            errorMessage = "Adresse du flux introuvable"
            isBuffering = false
            return@LaunchedEffect
        }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
    }

    DisposableEffect(view, isPlaying, isBuffering) {
        // Cleared before each re-run and when leaving, so the flag never outlives playback or
        // buffering.
        view.keepScreenOn = isPlaying || isBuffering
        onDispose { view.keepScreenOn = false }
    }

    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not attached yet, hence the short delay and
        // runCatching.
        delay(120)
        runCatching { playFocus.requestFocus() }
    }

    // An error outranks buffering, and buffering outranks the playing state.
    val statusLabel = when {
        errorMessage != null -> "HORS LIGNE"
        isBuffering -> "CONNEXION"
        isPlaying -> "EN DIRECT"
        else -> "EN PAUSE"
    }
    val statusColor = when {
        errorMessage != null -> RadioError
        isPlaying && !isBuffering -> RadioPurpleBright
        else -> RadioGold
    }
    val message = when {
        errorMessage != null -> domStreamLabel(errorMessage.orEmpty())
        nowPlaying != null -> nowPlaying.orEmpty()
        isBuffering -> domStreamLabel("Connexion au flux en cours")
        isPlaying -> domStreamLabel("Diffusion audio en direct")
        else -> domStreamLabel("Lecture temporairement en pause")
    }
    // Falls back to the container extension: ".mp3" becomes "MP3 · Flux audio". A literal "null"
    // counts as absent.
    val qualityLabel = streamBitrate
        ?: currentRadio.containerExtension
            ?.trim()
            ?.trimStart('.')
            ?.takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
            ?.uppercase(Locale.getDefault())
            ?.let { "$it · Flux audio" }
        ?: "Qualité non communiquée"

    val isFavorite = favoriteRadioIds.contains(currentRadio.stream_id)

    // Runs in onPreviewKeyEvent, so these keys are handled before the focused child sees them.
    // Returning false lets other keys and key-ups through.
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
                    // Volume keys adjust the system music stream and show its UI; player.volume
                    // stays at 1.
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
                    Key.MediaPlayPause -> {
                        // While an error is shown, play/pause acts as a manual retry with no
                        // back-off delay.
                        if (errorMessage != null) {
                            retryAttempt = 0
                            retryToken += 1
                        } else if (player.isPlaying) player.pause() else player.play()
                        true
                    }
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

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(RadioNight)
            .onPreviewKeyEvent(handleKey)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 18.dp)
        ) {
            HeaderPanel(clockText, firstFocus, panelEntryFocus)

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                StationRail(
                    radios = radios,
                    currentIndex = currentIndex,
                    focusRequesters = focusRequesters,
                    listState = listState,
                    onSelect = { index ->
                        highlightedIndex = index
                        playHighlightedStation()
                    }
                )

                MainRadioPanel(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    radio = currentRadio,
                    statusLabel = statusLabel,
                    statusColor = statusColor,
                    message = message,
                    qualityLabel = qualityLabel,
                    isFavorite = isFavorite,
                    isPlaying = isPlaying,
                    previousFocus = previousFocus,
                    playFocus = playFocus,
                    nextFocus = nextFocus,
                    favoriteFocus = favoriteFocus,
                    optionsFocus = optionsFocus,
                    previousEnabled = currentIndex > 0,
                    nextEnabled = currentIndex < radios.lastIndex,
                    onPrevious = { if (currentIndex > 0) currentIndex -= 1 },
                    onNext = { if (currentIndex < radios.lastIndex) currentIndex += 1 },
                    onPlayPause = {
                        if (errorMessage != null) {
                            // Same retry path as the media key, so both reset the attempt count.
                            retryAttempt = 0
                            retryToken += 1
                        } else if (player.isPlaying) player.pause() else player.play()
                    },
                    onFavorite = { onToggleFavorite(currentRadio) },
                    onMenu = { onOptions(currentRadio) }
                )
            }
        }
    }
}
