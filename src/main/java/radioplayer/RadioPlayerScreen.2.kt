package radioplayer

import android.media.AudioManager
import android.view.View
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.miberix.miberix.XtreamRadio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun noOpStationCallback(radio: XtreamRadio) = Unit
fun noOpSecondaryStationCallback(radio: XtreamRadio) = Unit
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
private fun pendingStreamUrl(state: MutableState<String>): String? = state.value
fun pendingIndex(state: MutableIntState): Int = state.intValue
fun retryCount(state: MutableIntState): Int = state.intValue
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
fun adjustSystemVolume(audioManager: AudioManager, direction: Int) {
    // Volume changes that throw are dropped; FLAG_SHOW_UI shows the system volume panel.
    runCatching {
        audioManager.adjustStreamVolume(
            AudioManager.STREAM_MUSIC,
            direction,
            AudioManager.FLAG_SHOW_UI
        )
    }
}

private fun focusStationInstantly(
    stations: List<XtreamRadio>,
    scope: CoroutineScope,
    listState: LazyListState,
    focusRequesters: List<FocusRequester>,
    requestedIndex: Int
) {
    // coerceIn below throws when lastIndex is -1, so an empty list must return first.
    if (stations.isEmpty()) return
    val centeredIndex = requestedIndex.coerceIn(0, stations.lastIndex)
    scope.launch {
        // Scrolling first brings the item into the list before focus is requested on it.
        listState.scrollToItem(centeredIndex)
        // getOrNull tolerates a requester list shorter than the station list.
        focusRequesters.getOrNull(centeredIndex)?.requestFocus()
    }
}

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
    // While scrolling or buffering, the pending index wins over the target; it is clamped later in
    // focusStationInstantly.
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

fun handleLifecycleEvent(player: ExoPlayer, event: Lifecycle.Event) {
    when (event) {
        // Clearing playWhenReady as well as pausing keeps playback from resuming by itself; any
        // exception from the player is swallowed.
        Lifecycle.Event.ON_STOP -> runCatching {
            player.playWhenReady = false
            player.pause()
        }
        else -> Unit
    }
}

fun stopAndSelect(
    onSelectRadio: (Int) -> Unit,
    station: XtreamRadio,
    player: ExoPlayer
) {
    // Failures while stopping are ignored so the new station is always selected.
    runCatching {
        if (player.isPlaying) player.pause()
        player.stop()
    }
    onSelectRadio(station.stream_id)
}

fun dismissOrInvoke(
    onDismiss: () -> Unit,
    isDialogOpenState: MutableState<Boolean>,
    isMenuOpenState: MutableState<Boolean>
) {
    // Order matters: one dismiss closes the dialog first, then the menu, and only then calls
    // onDismiss.
    when {
        isDialogOpen(isDialogOpenState) -> setDialogOpen(isDialogOpenState, false)
        isMenuOpen(isMenuOpenState) -> setMenuOpen(isMenuOpenState, false)
        else -> onDismiss()
    }
}

fun DisposableEffectScope.playerEffect(
    player: ExoPlayer,
    isBufferingState: MutableState<Boolean>,
    isScrollingState: MutableState<Boolean>,
    retryState: MutableIntState,
    currentStreamUrlState: MutableState<String>,
    policyState: MutableIntState,
    isPlayingState: MutableState<Boolean>,
    hasErrorState: MutableState<Boolean>
): DisposableEffectResult {
    val listener = PlayerListener(
        isBufferingState,
        isScrollingState,
        retryState,
        currentStreamUrlState,
        policyState,
        isPlayingState,
        hasErrorState
    )
    player.addListener(listener)
    return onDispose { player.removeListener(listener) }
}

fun DisposableEffectScope.keepScreenOnEffect(
    view: View,
    isScrollingState: MutableState<Boolean>,
    isBufferingState: MutableState<Boolean>
): DisposableEffectResult {
    val scrolling = isScrolling(isScrollingState)
    val buffering = isBuffering(isBufferingState)

    // The screen stays on only while scrolling or buffering; disposal always turns it back off.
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
    // With zero or one station there is nowhere to move, and an empty list would make the modulo
    // below divide by zero.
    if (stations.size <= 1) return
    // The retry count restarts at zero so the newly selected station gets its own full set of
    // retries.
    resetCounter(retryState, 0)
    // Wraps around in both directions
    val nextIndex = ((stationIndex(indexState) + direction) % stations.size + stations.size) %
            stations.size
    setStationIndex(indexState, nextIndex)
}

fun togglePlayPause(
    player: ExoPlayer,
    currentStreamUrlState: MutableState<String>,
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
