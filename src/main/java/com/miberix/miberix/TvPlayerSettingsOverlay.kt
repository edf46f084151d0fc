/*
 * Renders the settings side panel of the full-screen live player and the option dialogs it opens.
 * Each panel and dialog is switched by a MutableState flag the caller owns, so the caller's Back
 * handling can close them too. Each dialog reads the ExoPlayer's current tracks, parameters or
 * formats when it is composed. It writes the choice straight back to the player (track selection
 * parameters, playback speed) or to the caller's state (format, sleep minutes), then clears every
 * dialog flag. Focus is handed over after short delays: the panel rows take focus whenever no
 * dialog covers them, and each dialog focuses its initial row once it opens.
 */
package com.miberix.miberix

import android.app.Activity
import android.app.PictureInPictureParams
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.C
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

/**
 * Speeds offered by the speed dialog. Its initial row is found by exact Float equality with the
 * player's speed, so a speed not in this list, such as 1.1, starts focus on the first entry, 0.5.
 */
private val LIVE_PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Sleep timer choices in minutes, where 0 is the row labelled as disabled. A current value outside
 * the list, such as 45, starts focus on that 0 row.
 */
private val LIVE_SLEEP_TIMER_MINUTES = listOf(0, 15, 30, 60, 90, 120)

/**
 * The full-screen player's settings: the overlay rows (format, quality, audio, subtitles, speed,
 * sleep timer, picture-in-picture, stream info) and the dialog each row opens. The overlay stays
 * under an open dialog; closing the dialog gives focus back to its row.
 */
@Composable
internal fun TvPlayerSettingsOverlay(
    sharedPlayer: ExoPlayer,
    language: DomAppLanguage,
    liveTvFormat: MutableState<DomLiveTvFormat>,
    sleepTimerMinutes: MutableState<Int>,
    showSettingsOverlay: MutableState<Boolean>,
    showFormatDialog: MutableState<Boolean>,
    showQualityDialog: MutableState<Boolean>,
    showAudioDialog: MutableState<Boolean>,
    showSubtitleDialog: MutableState<Boolean>,
    showSpeedDialog: MutableState<Boolean>,
    showTimerDialog: MutableState<Boolean>,
    showInfoDialog: MutableState<Boolean>,
    settingsOverlayFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Used for the settings store of the aspect ratio and for entering picture-in-picture, which
    // only happens when this context is an Activity.
    val context = LocalContext.current
    // Remembered for as long as this composable stays composed and clamped before use, so the
    // panel can hide and show again without losing the row.
    val selectedSettingIndex = remember { mutableStateOf(0) }
    val text = { key: DomPlayerTextKey -> domPlayerText(language, key) }
    // Rebuilt on every composition, so the titles follow a language change at once.
    val items = listOf(
        TvPlayerSettingsItem(Icons.Filled.AspectRatio, text(DomPlayerTextKey.ASPECT_RATIO)),
        TvPlayerSettingsItem(Icons.Filled.HighQuality, text(DomPlayerTextKey.VIDEO_QUALITY)),
        TvPlayerSettingsItem(Icons.Filled.Audiotrack, text(DomPlayerTextKey.AUDIO_TRACK)),
        TvPlayerSettingsItem(Icons.Filled.Subtitles, text(DomPlayerTextKey.SUBTITLES)),
        TvPlayerSettingsItem(Icons.Filled.Speed, text(DomPlayerTextKey.SPEED)),
        TvPlayerSettingsItem(Icons.Filled.Timer, text(DomPlayerTextKey.SLEEP)),
        TvPlayerSettingsItem(Icons.Filled.PictureInPicture, text(DomPlayerTextKey.PICTURE_IN_PICTURE)),
        TvPlayerSettingsItem(Icons.Filled.Info, text(DomPlayerTextKey.STREAM_INFO)),
    )
    // True while any of the seven dialog flags is set. The panel keeps drawing under the dialog,
    // but its rows are treated as hidden.
    val anyDialog = showFormatDialog.value || showQualityDialog.value || showAudioDialog.value ||
        showSubtitleDialog.value || showSpeedDialog.value || showTimerDialog.value || showInfoDialog.value
    // Passed to the rows as isVisible and used as the key of the focus effect below. It turns from
    // false to true both when the panel opens and when the last dialog over it closes.
    val rowsVisible = showSettingsOverlay.value && !anyDialog
    // Hides only the panel and leaves the dialog flags as they are.
    val dismissOverlay = { showSettingsOverlay.value = false }
    // Clears all seven flags together, whichever dialog is open. It serves as every dialog's
    // dismiss and runs after each choice. Since showSettingsOverlay is left untouched, the panel
    // rows become active again.
    val closeDialogs = {
        listOf(showFormatDialog, showQualityDialog, showAudioDialog, showSubtitleDialog, showSpeedDialog, showTimerDialog, showInfoDialog)
            .forEach { it.value = false }
    }

    // Restarts on every change of rowsVisible. When the value turns false, a pending request is
    // cancelled. When it turns true, focus goes to the panel after 60 ms, which gives the newly
    // composed rows time to attach the requester.
    LaunchedEffect(rowsVisible) {
        if (rowsVisible) {
            delay(60)
            // requestFocus throws when no composed node carries the requester; runCatching drops
            // that case.
            runCatching { settingsOverlayFocusRequester.requestFocus() }
        }
    }

    // The panel is composed only while it is shown. The dialogs below are composed from their own
    // flags alone, so they appear independently of it.
    if (showSettingsOverlay.value) {
        Column(
            modifier
                .width(280.dp)
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.82f))
                .padding(14.dp)
        ) {
            Text(text(DomPlayerTextKey.QUICK_SETTINGS), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // TvSettingsItemContent returns a builder that is called once per index. The stored
            // index is clamped, so 9 with these 8 rows becomes 7. The picture-in-picture callback
            // hides the panel first, then asks the Activity to enter picture-in-picture with
            // default parameters; any exception from that request is ignored.
            val row = TvSettingsItemContent(
                items = items,
                safeSelectedSettingIndex = selectedSettingIndex.value.coerceIn(0, items.lastIndex),
                isVisible = rowsVisible,
                settingsOverlayFocusRequester = settingsOverlayFocusRequester,
                onSettingIndexChanged = { selectedSettingIndex.value = it },
                onDismiss = dismissOverlay,
                onFormatClick = { showFormatDialog.value = true },
                onQualityClick = { showQualityDialog.value = true },
                onAudioClick = { showAudioDialog.value = true },
                onSubtitleClick = { showSubtitleDialog.value = true },
                onSpeedClick = { showSpeedDialog.value = true },
                onTimerClick = { showTimerDialog.value = true },
                onPipClick = {
                    dismissOverlay()
                    runCatching {
                        (context as? Activity)?.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
                    }
                },
                onInfoClick = { showInfoDialog.value = true }
            )
            // One lazy item per settings row, each produced by calling the builder with the item
            // scope and its index.
            LazyColumn {
                items(
                    count = items.size,
                    key = TvSettingsItemKeyFunction({ index, _ -> index }, items),
                    contentType = TvSettingsItemContentType(items)
                ) { index -> row(this, index) }
            }
        }
    }

    // DomLiveTvFormat must keep the same entries in the same order as these three labels. The
    // current format's ordinal picks the focus requester, and the chosen label index picks the
    // enum entry.
    if (showFormatDialog.value) {
        val labels = listOf(text(DomPlayerTextKey.FIT), text(DomPlayerTextKey.FILL), text(DomPlayerTextKey.ZOOM))
        // One requester per label, remembered inside this branch, so a new set is created each
        // time the dialog opens.
        val requesters = remember { labels.map { FocusRequester() } }
        LivePlayerOptionDialog(text(DomPlayerTextKey.ASPECT_RATIO), requesters[liveTvFormat.value.ordinal], closeDialogs) {
            val row = TvPlayerSettingsAspectRatioItem(labels, liveTvFormat.value.ordinal, requesters, labels, closeDialogs) { index ->
                // The choice is the one the settings keep (DomTvFormatSettings), so it stays.
                if (DomTvFormatSettings(context).setLiveOutputFormatIndex(index)) {
                    // Reached only when the store accepted the index; the state change reaches
                    // VideoPlayer in TvScreen on the next composition.
                    liveTvFormat.value = DomLiveTvFormat.entries[index]
                }
                // The dialog closes whether or not the store accepted the choice.
                closeDialogs()
            }
            items(labels.size) { index -> row(index) }
        }
    }

    // Lists only the tracks the device supports, flattened over every video group.
    if (showQualityDialog.value) {
        val tracks = playerTrackItems(sharedPlayer, C.TRACK_TYPE_VIDEO)
        // The position in that list of the first track the player has selected, or -1 when none is
        // selected.
        val selected = tracks.indexOfFirst { (group, index) -> group.isTrackSelected(index) }
        // Any override counts, whatever its track type, and this flag alone decides whether the
        // Auto row is shown as selected.
        val overridden = sharedPlayer.trackSelectionParameters.overrides.isNotEmpty()
        // Row 0 is Auto and the track rows follow it, hence the +1. With overrides set and the
        // third listed track selected (2), focus starts on row 3. With no override, focus starts
        // on Auto even though the player has picked a track itself.
        val initialIndex = if (overridden && selected >= 0) selected + 1 else 0
        val initialFocusRequester = remember { FocusRequester() }
        LivePlayerOptionDialog(text(DomPlayerTextKey.VIDEO_QUALITY), initialFocusRequester, closeDialogs) {
            item {
                // Carries the dialog's initial requester only when it is the initial row. A click
                // removes the video overrides only and leaves other track types' overrides in
                // place.
                LivePlayerOptionRow(
                    label = text(DomPlayerTextKey.AUTO),
                    selected = !overridden,
                    focusRequester = initialFocusRequester.takeIf { initialIndex == 0 },
                    onKey = VideoQualityKeyHandler(closeDialogs, sharedPlayer, closeDialogs),
                    onClick = {
                        sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .build()
                        closeDialogs()
                    }
                )
            }
            // Builder for the track rows placed after Auto; it receives initialIndex and the same
            // initial requester.
            val row = QualityItemContent(tracks, sharedPlayer, initialIndex, initialFocusRequester, closeDialogs, closeDialogs)
            items(tracks.size) { index -> row(this, index) }
        }
    }

    if (showAudioDialog.value) {
        // Listed the same way as the video tracks; selected is -1 when no audio track is selected.
        val tracks = playerTrackItems(sharedPlayer, C.TRACK_TYPE_AUDIO)
        val selected = tracks.indexOfFirst { (group, index) -> group.isTrackSelected(index) }
        val initialFocusRequester = remember { FocusRequester() }
        LivePlayerOptionDialog(text(DomPlayerTextKey.AUDIO_TRACK), initialFocusRequester, closeDialogs) {
            // With no audio track, the dialog shows one informative row that takes the initial
            // focus. Its key handler returns false, so keys keep their normal effect, and a click
            // only closes the dialog.
            if (tracks.isEmpty()) {
                item { LivePlayerOptionRow(text(DomPlayerTextKey.NO_AUDIO_TRACK), false, initialFocusRequester, { false }, closeDialogs) }
            }
            val row = AudioTrackItem(tracks, sharedPlayer, selected.coerceAtLeast(0) + 1, initialFocusRequester, closeDialogs, closeDialogs)
            items(tracks.size) { index -> row(this, index) }
        }
    }

    if (showSubtitleDialog.value) {
        val tracks = playerTrackItems(sharedPlayer, C.TRACK_TYPE_TEXT)
        // Subtitles count as off only when the text track type is disabled in the player's
        // parameters, not merely when no track is selected.
        val disabled = C.TRACK_TYPE_TEXT in sharedPlayer.trackSelectionParameters.disabledTrackTypes
        val selected = tracks.indexOfFirst { (group, index) -> group.isTrackSelected(index) }
        // Row 0 is the off row. Focus starts there when text is disabled or nothing is selected;
        // otherwise it starts on the selected track shifted by one, so a selected second track (1)
        // gives row 2.
        val initialIndex = if (disabled || selected < 0) 0 else selected + 1
        val initialFocusRequester = remember { FocusRequester() }
        LivePlayerOptionDialog(text(DomPlayerTextKey.SUBTITLES), initialFocusRequester, closeDialogs) {
            item {
                // This first row reads as 'no subtitle track' when the stream has none. A click
                // disables the text track type rather than clearing a selection.
                LivePlayerOptionRow(
                    label = text(if (tracks.isEmpty()) DomPlayerTextKey.NO_SUBTITLE_TRACK else DomPlayerTextKey.DISABLED),
                    selected = disabled,
                    focusRequester = initialFocusRequester.takeIf { initialIndex == 0 },
                    onKey = SubtitleOffKeyListener(closeDialogs, sharedPlayer, closeDialogs),
                    onClick = {
                        sharedPlayer.trackSelectionParameters = sharedPlayer.trackSelectionParameters.buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                            .build()
                        closeDialogs()
                    }
                )
            }
            val row = SubtitleTrackItem(tracks, disabled, initialIndex, initialFocusRequester, closeDialogs, sharedPlayer, closeDialogs)
            items(tracks.size) { index -> row(this, index) }
        }
    }

    if (showSpeedDialog.value) {
        // Labels come from Float.toString, so 1f reads "1.0x" and 0.5f reads "0.5x".
        val speeds = LIVE_PLAYBACK_SPEEDS.map { speed -> speed to "${speed}x" }
        val initialIndex = LIVE_PLAYBACK_SPEEDS.indexOf(sharedPlayer.playbackParameters.speed).coerceAtLeast(0)
        val initialFocusRequester = remember { FocusRequester() }
        LivePlayerOptionDialog(text(DomPlayerTextKey.SPEED), initialFocusRequester, closeDialogs) {
            val row = ItemsIndexedContent(speeds, sharedPlayer, initialIndex, initialFocusRequester, closeDialogs, closeDialogs)
            items(speeds.size) { index -> row(this, index) }
        }
    }

    if (showTimerDialog.value) {
        // Turns minutes into labels: 0 reads as disabled, and any other value fills the {value}
        // placeholder of the MINUTES_VALUE text, so 30 puts 30 there.
        val timers = LIVE_SLEEP_TIMER_MINUTES.map { minutes ->
            minutes to if (minutes == 0) {
                text(DomPlayerTextKey.DISABLED)
            } else {
                text(DomPlayerTextKey.MINUTES_VALUE).replace("{value}", minutes.toString())
            }
        }
        val initialIndex = LIVE_SLEEP_TIMER_MINUTES.indexOf(sleepTimerMinutes.value).coerceAtLeast(0)
        val initialFocusRequester = remember { FocusRequester() }
        LivePlayerOptionDialog(text(DomPlayerTextKey.SLEEP), initialFocusRequester, closeDialogs) {
            // Writing sleepTimerMinutes restarts TvScreen's countdown, which is keyed on that
            // value. Choosing the value already running changes no state, so the countdown goes on
            // from where it was.
            val row = SleepTimerItemContent(timers, sleepTimerMinutes.value, initialIndex, initialFocusRequester, closeDialogs) { minutes ->
                sleepTimerMinutes.value = minutes
                closeDialogs()
            }
            items(timers.size) { index -> row(this, index) }
        }
    }

    if (showInfoDialog.value) {
        val closeFocusRequester = remember { FocusRequester() }
        // Read when the dialog composes. These player getters are not Compose state, so a format
        // change alone does not redraw the lines.
        val video = sharedPlayer.videoFormat
        val audio = sharedPlayer.audioFormat
        // A line appears only when its value is known. Resolution needs a positive width. Bitrate,
        // which media3 reports as -1 when unknown, must be positive; 2_500_000 bits per second
        // shows as 2500 kbps by integer division.
        val lines = listOfNotNull(
            video?.takeIf { it.width > 0 }?.let { "${text(DomPlayerTextKey.RESOLUTION)} : ${it.width}x${it.height}" },
            video?.sampleMimeType?.let { "${text(DomPlayerTextKey.VIDEO_CODEC)} : $it" },
            audio?.sampleMimeType?.let { "${text(DomPlayerTextKey.AUDIO_CODEC)} : $it" },
            (video?.bitrate ?: -1).takeIf { it > 0 }?.let { "${text(DomPlayerTextKey.BITRATE)} : ${it / 1000} kbps" },
        )
        // The lines are plain text, so the Close row is the only focusable item and takes the
        // initial focus.
        LivePlayerOptionDialog(text(DomPlayerTextKey.STREAM_INFO), closeFocusRequester, closeDialogs) {
            items(lines) { line -> Text(line, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp)) }
            item { LivePlayerOptionRow(domText(language, DomTextKey.CLOSE), false, closeFocusRequester, { false }, closeDialogs) }
        }
    }
}

/** The tracks of one type the player offers, each as its group and its index in the group. */
private fun playerTrackItems(player: ExoPlayer, trackType: Int): List<Pair<Tracks.Group, Int>> =
    player.currentTracks.groups
        .filter { it.type == trackType }
        .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }

/**
 * Shared frame for every option dialog. Back dismisses it but a touch outside does not, and the
 * platform default width is turned off so the fixed 340 dp width applies. The content lambda
 * builds its rows straight into a LazyColumn.
 */
@Composable
private fun LivePlayerOptionDialog(
    title: String,
    initialFocusRequester: FocusRequester,
    onDismiss: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // Runs each time the dialog enters composition. The 80 ms wait lets the rows attach the
        // requester before focus is asked for, and a failed request is ignored.
        LaunchedEffect(Unit) {
            delay(80)
            runCatching { initialFocusRequester.requestFocus() }
        }
        // The height is capped at 420 dp, so long track lists scroll inside the LazyColumn.
        Box(
            Modifier
                .width(340.dp)
                .heightIn(max = 420.dp)
                .premiumDialogSurface(rememberPremiumDialogShape())
                .padding(16.dp)
        ) {
            Column {
                Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                LazyColumn(content = content)
            }
        }
    }
}

/**
 * One selectable dialog row. The focus fill and the selection border are independent, so a focused
 * selected row shows both. onKey sees keys before the row's own handling, and returning true from
 * it stops them there.
 */
@Composable
private fun LivePlayerOptionRow(
    label: String,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onKey: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
    onClick: () -> Unit,
) {
    val focused = remember { mutableStateOf(false) }
    // focusRequester comes before focusable so requests reach that node, and onFocusChanged also
    // comes before focusable so it observes that node's focus.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused.value = it.isFocused }
            .focusable()
            .onPreviewKeyEvent(onKey)
            .clickable(onClick = onClick)
            .background(if (focused.value) Color(0xFF0A84FF).copy(alpha = 0.4f) else Color.Transparent, RoundedCornerShape(10.dp))
            .border(1.dp, if (selected) Color(0xFF0A84FF) else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}
