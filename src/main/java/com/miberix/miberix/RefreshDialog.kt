/*
 * A small state machine drives the dialog. refreshState starts at LOADING, the one-time lookup
 * moves it to SELECT_SECTION or NO_PLAYLIST, a card click returns it to LOADING, and the refresh
 * result ends it at SUCCESS or ERROR. statusMessage and itemCount are written by the lookup, by
 * the progress callbacks and by the result, while the body only reads them. Focus starts on Close,
 * reaches the section cards through the key handler while a section is being chosen, and returns
 * to Close once a refresh starts. RefreshSectionCard draws a single option.
 */
package com.miberix.miberix

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The REFRESH dialog of home (RefreshDialogState): it looks for the active playlist, offers each
 * section and the whole content, runs the chosen refresh with its progress, then tells how it
 * ended. With no active playlist it only says so. Close and Back leave at any time; leaving stops
 * a refresh that is still running.
 */
@Composable
internal fun RefreshDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    val shape = rememberPremiumDialogShape()
    val scope = rememberCoroutineScope()
    // Starts at LOADING, so neither cards nor counter show while the playlist lookup runs.
    val refreshState = remember { mutableStateOf(RefreshDialogState.LOADING) }
    // The status text falls back to empty while this is null; every write in this function sets a
    // value.
    val statusMessage = remember { mutableStateOf<DomRefreshStatus?>(DomRefreshStatus.Key(DomTextKey.SEARCHING_ACTIVE_PLAYLIST)) }
    // Null hides the counter line; each refresh resets it so a previous run's count is not shown.
    val itemCount = remember { mutableStateOf<Int?>(null) }
    // Stays null until the lookup finishes; startRefresh does nothing while it is null.
    val refreshPlaylist = remember { mutableStateOf<Playlist?>(null) }
    // Holds the section of the last started refresh, and is used only to pick the unit word for
    // the counter.
    val refreshedSection = remember { mutableStateOf("all") }
    // Cleared the first time any section card gains focus, and read by the key handler together
    // with refreshState.
    val isInitialFocusActive = remember { mutableStateOf(true) }
    val firstSectionFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }
    // The section key of the card that has focus, or null; a card draws its focused look only when
    // this matches its key.
    val focusedSection = remember { mutableStateOf<String?>(null) }
    val closeFocused = remember { mutableStateOf(false) }
    // Rebuilt on every recomposition so the titles follow the current language. The section keys
    // are the strings passed to the refresh calls, with all meaning the whole playlist, and the
    // first entry is the card that receives firstSectionFocusRequester.
    val options = listOf(
        RefreshSectionOption("live", domText(language, DomTextKey.LIVE_TV), domText(language, DomTextKey.UPDATE_LIVE_CHANNELS), Color(0xFFFF3B4D)),
        RefreshSectionOption("movies", domText(language, DomTextKey.MOVIES), domText(language, DomTextKey.UPDATE_MOVIES), Color(0xFF0A84FF)),
        RefreshSectionOption("series", domText(language, DomTextKey.SERIES), domText(language, DomTextKey.UPDATE_SERIES), Color(0xFF9B4DFF)),
        RefreshSectionOption("radios", domText(language, DomTextKey.RADIOS), domText(language, DomTextKey.UPDATE_RADIOS), Color(0xFF00C7A0)),
        RefreshSectionOption("all", domText(language, DomTextKey.CONTENT), domText(language, DomTextKey.REFRESH_ACTION_DESCRIPTION), premiumDialogLightViolet),
    )

    // The active playlist is looked up once; without one there is nothing to refresh.
    LaunchedEffect(Unit) {
        // The lookup runs on the IO dispatcher; the three states below are written after
        // withContext returns, back on the effect's own dispatcher.
        val playlist = withContext(Dispatchers.IO) { loadRefreshPlaylist(context) }
        refreshPlaylist.value = playlist
        refreshState.value = if (playlist == null) RefreshDialogState.NO_PLAYLIST else RefreshDialogState.SELECT_SECTION
        statusMessage.value = DomRefreshStatus.Key(
            if (playlist == null) DomTextKey.NO_ACTIVE_PLAYLIST else DomTextKey.CHOOSE_CONTENT_TO_REFRESH
        )
    }
    // Close holds the first focus; the short delay lets the dialog window attach its content.
    LaunchedEffect(Unit) {
        delay(100)
        // runCatching drops the exception requestFocus throws when the requester is not attached
        // yet, so a late layout costs only the initial focus.
        runCatching { closeFocusRequester.requestFocus() }
    }

    // One section through refreshSectionNow, or the whole playlist through refreshPlaylistNow. Each
    // progress report of either syncer updates the status and the counter.
    fun startRefresh(section: String) {
        // A click before the lookup ends, or with no playlist, starts nothing.
        val playlist = refreshPlaylist.value ?: return
        refreshedSection.value = section
        // Returning to LOADING removes the cards and, since a playlist is set, switches the title
        // to REFRESHING.
        refreshState.value = RefreshDialogState.LOADING
        statusMessage.value = DomRefreshStatus.Key(DomTextKey.PLEASE_WAIT)
        itemCount.value = null
        // The section cards leave with the choice; Close keeps the focus while the refresh runs.
        runCatching { closeFocusRequester.requestFocus() }
        // Runs in the remembered composition scope, so dismissing the dialog cancels the job and
        // the result below is never written.
        scope.launch {
            // Both callbacks are always built, so the progress of either playlist format lands in
            // the same two states.
            val onXtreamProgress: suspend (PremiumXtreamSyncProgress) -> Unit = { reportXtreamSyncProgress(it, statusMessage, itemCount) }
            val onM3uProgress: suspend (PremiumM3uSyncProgress) -> Unit = { reportM3uSyncProgress(it, statusMessage, itemCount) }
            // The all key refreshes the whole playlist; any other key is passed on unchanged as
            // the section name.
            val result = if (section == "all") {
                DomPremiumBackgroundSync.refreshPlaylistNow(context, playlist, onXtreamProgress, onM3uProgress)
            } else {
                DomPremiumBackgroundSync.refreshSectionNow(context, playlist, section, onXtreamProgress, onM3uProgress)
            }
            // Only isSuccess decides the end state. A failure's message may be null, and Failure
            // receives it as it is.
            refreshState.value = if (result.isSuccess) RefreshDialogState.SUCCESS else RefreshDialogState.ERROR
            statusMessage.value = if (result.isSuccess) {
                DomRefreshStatus.Key(DomTextKey.REFRESH_COMPLETE)
            } else {
                DomRefreshStatus.Failure(result.exceptionOrNull()?.message)
            }
        }
    }

    // Back dismisses through onDismiss, a click outside does not, and the width comes from the
    // content instead of the platform default.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The window is taken from the view's parent and is null when that parent is not a
        // DialogWindowProvider, in which case the blur call does nothing.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(dialogWindow) {
            // The window blur call exists only from API level S upward, so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // runCatching keeps a window that rejects the blur from breaking the dialog.
                runCatching { dialogWindow?.setBackgroundBlurRadius(24) }
            }
            // The disposal it returns runs when dialogWindow changes or the dialog leaves
            // composition.
            RefreshDialogWindowBlurDisposable(this, dialogWindow)
        }
        // Read once per recomposition and used both by the arrow filter below and to decide
        // whether the cards are shown.
        val selecting = refreshState.value == RefreshDialogState.SELECT_SECTION
        Column(
            modifier = Modifier
                .width(520.dp)
                .premiumDialogSurface(shape)
                .onPreviewKeyEvent(RefreshDialogFocusKeyHandler(refreshState, isInitialFocusActive, firstSectionFocusRequester))
                // Outside the section choice only Close can hold focus, so the side and down
                // arrows lead nowhere.
                .onPreviewKeyEvent { event -> !selecting && RefreshDialogNavKeyFilter(event) }
                .padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // During the first lookup the playlist is still null, so the title reads
                // REFRESH_CONTENT; REFRESHING appears only while a chosen refresh runs.
                Text(
                    text = domText(
                        language,
                        if (refreshState.value == RefreshDialogState.LOADING && refreshPlaylist.value != null) DomTextKey.REFRESHING else DomTextKey.REFRESH_CONTENT
                    ),
                    modifier = Modifier.align(Alignment.Center),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                // Close stays in the layout in every state, which is why it can hold focus in all
                // of them, and it dismisses even in the middle of a refresh.
                PremiumDialogButton(
                    text = domText(language, DomTextKey.CLOSE),
                    focused = closeFocused.value,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .focusRequester(closeFocusRequester)
                        .onFocusChanged { closeFocused.value = it.isFocused },
                    onClick = onDismiss,
                )
            }
            Spacer(Modifier.height(12.dp))
            PremiumDialogTitleDivider()
            Spacer(Modifier.height(14.dp))
            Text(
                text = statusMessage.value?.text(language).orEmpty(),
                color = when (refreshState.value) {
                    RefreshDialogState.ERROR, RefreshDialogState.NO_PLAYLIST -> Color(0xFFFF5A5F)
                    RefreshDialogState.SUCCESS -> premiumDialogFocusBorder
                    else -> Color.White.copy(alpha = 0.85f)
                },
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            val count = itemCount.value
            // Shown once a progress report has set a count and no section is being chosen. For
            // example, a report of 350 during a movies refresh reads 350 followed by the label
            // that domSectionItemLabel gives for movies and 350.
            if (count != null && refreshState.value != RefreshDialogState.SELECT_SECTION) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "$count ${domSectionItemLabel(refreshedSection.value, count, language)}",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            }
            // The cards exist only in SELECT_SECTION; when a refresh starts they leave the
            // composition and take their focus with them.
            if (selecting) {
                Spacer(Modifier.height(14.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only index 0 carries firstSectionFocusRequester, so the requester given to
                    // the key handler always targets the first card.
                    options.forEachIndexed { index, option ->
                        RefreshSectionCard(
                            option = option,
                            focused = focusedSection.value == option.section,
                            modifier = Modifier
                                .then(if (index == 0) Modifier.focusRequester(firstSectionFocusRequester) else Modifier)
                                .onFocusChanged { state ->
                                    if (state.isFocused) {
                                        // Gaining focus marks this card and ends the initial-focus
                                        // phase for good.
                                        focusedSection.value = option.section
                                        isInitialFocusActive.value = false
                                    } else if (focusedSection.value == option.section) {
                                        // The mark is cleared only while this card still owns it,
                                        // so when focus moves between cards and the new card's
                                        // gain arrives first, the new mark is not erased.
                                        focusedSection.value = null
                                    }
                                },
                            onClick = { startRefresh(option.section) },
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * Draws one option as a fixed 54 dp clickable row with a coloured dot, a title and a subtitle. The
 * caller's modifier comes first in the chain, so its focus requester and focus observer act on the
 * focus that clickable makes possible. The focused flag comes from the caller and switches both
 * the tint and the border.
 */
@Composable
private fun RefreshSectionCard(
    option: RefreshSectionOption,
    focused: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .background(
                if (focused) option.accentColor.copy(alpha = 0.22f) else premiumDialogCard,
                RoundedCornerShape(10.dp)
            )
            .border(
                if (focused) 1.5.dp else 1.dp,
                if (focused) premiumDialogFocusBorder else Color.White.copy(alpha = 0.08f),
                RoundedCornerShape(10.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot keeps the option colour whether or not the card is focused.
        Box(Modifier.size(10.dp).background(option.accentColor, CircleShape))
        Spacer(Modifier.width(12.dp))
        Column {
            // maxLines = 1 on both texts keeps long translations inside the fixed row height.
            Text(text = option.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(text = option.subtitle, color = premiumDialogLightViolet, fontSize = 12.sp, maxLines = 1)
        }
    }
}
