/*
 * Shows the user's playlists with their account state, the add and reload buttons, and the dialogs
 * for PIN unlock, expired accounts and the demo. The screen keeps three snapshot maps keyed by
 * playlistKey: account state names written after each status check, pending reload flags shared
 * with the reload and the status updater, and playlists deleted here, which disappear from the
 * list at once. A status check runs when the screen opens, whenever reloadRequestId changes and
 * whenever the set of visible keys changes, and it clears the reloading flag when it ends. The
 * pill button and the question dialog defined here are shared with the options screen.
 */
package com.miberix.miberix

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The focus colour of cards and buttons; the sync progress text uses it too.
 */
private val PlaylistFocusGreen = Color(0xFF55E57A)
private val PlaylistMidnightBlue = Color(0xE6101A2C)
private val PlaylistMidnightBorder = Color(0xFF2A3650)

/**
 * The playlist list (route "playlist"). A click connects a playlist, a long click opens its
 * options; a PIN-protected playlist asks its PIN first. Xtream accounts are checked when the list
 * opens and on each reload, and an expired or offline one offers to remove it. With no playlist, a
 * demo card presents the app.
 */
@Composable
internal fun PlaylistScreen(
    playlists: List<Playlist>,
    connectedPlaylist: Playlist?,
    isSyncing: Boolean,
    syncProgress: Float,
    errorMessage: String,
    onPlaylistClick: (Playlist, String?) -> Unit,
    onPlaylistLongClick: (Playlist, String?) -> Unit,
    onDeletePlaylistClick: suspend (Playlist, String?) -> Boolean,
    onAddPlaylistClick: () -> Unit,
    onReloadClick: suspend () -> Unit,
    onBackClick: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Account state names by playlistKey. A playlist with no entry is fetched by the next status
    // check, and one with an entry is skipped.
    val playlistStatusCache = remember { mutableStateMapOf<String, String>() }
    val pendingReloadStatusKeys = remember { mutableStateMapOf<String, Boolean>() }
    // Keys of playlists deleted from this screen. They stay hidden even while the caller's list
    // still holds them, but only for as long as this screen stays composed.
    val locallyDeletedPlaylistKeys = remember { mutableStateMapOf<String, Boolean>() }
    // Non-null while the expired-account dialog is open for that playlist.
    val expiredPlaylistToManage = remember { mutableStateOf<Playlist?>(null) }
    val protectedPlaylistRequest = remember { mutableStateOf<ProtectedPlaylistRequest?>(null) }
    val showDemoWarningDialog = remember { mutableStateOf(false) }
    val isReloading = remember { mutableStateOf(false) }
    // One of the status-check effect's keys, so any change to its value starts a new check.
    val reloadRequestId = remember { mutableLongStateOf(0L) }
    val reloadStartedAtMs = remember { mutableLongStateOf(0L) }
    val isRemoteSyncPending = remember { mutableStateOf(false) }

    // Recomputed on every composition from the caller's list, leaving out every key marked true in
    // the locally-deleted map.
    val visiblePlaylists = playlists.filterNot { locallyDeletedPlaylistKeys[it.playlistKey()] == true }
    val backFocus = remember { FocusRequester() }
    val firstItemFocus = remember { FocusRequester() }
    val addBtnFocus = remember { FocusRequester() }
    val reloadFocus = remember { FocusRequester() }

    BackHandler(onBack = onBackClick)
    LaunchedEffect(Unit) {
        withFrameNanos { }
        // This captures the list from the first composition. With playlists, the first card gets
        // focus. With none, the add button does, since the demo card has no focus requester.
        runCatching { if (visiblePlaylists.isNotEmpty()) firstItemFocus.requestFocus() else addBtnFocus.requestFocus() }
    }
    // The accounts are checked again after every reload; a status already known is kept otherwise.
    LaunchedEffect(reloadRequestId.longValue, visiblePlaylists.map { it.playlistKey() }) {
        // A restart cancels a check still in progress. The new run only fetches playlists that are
        // still missing from the cache, so states already stored are not asked for again.
        checkPlaylistStatuses(context, visiblePlaylists, playlistStatusCache, pendingReloadStatusKeys)
        // Reached only after the check completes, so the reload button stays disabled and shows
        // the wait text for the whole check. A cancelled run never reaches this line and leaves
        // clearing the flag to the run that replaced it.
        isReloading.value = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(painterResource(R.drawable.tv_background), contentScale = ContentScale.Crop)
            .padding(start = 40.dp, top = 30.dp, end = 40.dp, bottom = 12.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxWidth().height(70.dp)) {
                PremiumPageBackButton(
                    focusRequester = backFocus,
                    downFocusRequester = if (visiblePlaylists.isNotEmpty()) firstItemFocus else addBtnFocus,
                    onClick = onBackClick,
                    modifier = Modifier.align(Alignment.CenterStart)
                )
                Text(
                    text = domText(language, DomTextKey.PLAYLISTS_TITLE),
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            if (isSyncing || errorMessage.isNotBlank()) {
                Text(
                    text = if (isSyncing) {
                        "${domText(language, DomTextKey.REFRESHING)}  ${(syncProgress * 100).toInt()}%"
                    } else {
                        errorMessage
                    },
                    color = if (isSyncing) PlaylistFocusGreen else Color(0xFFFF5A5F),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    textAlign = TextAlign.Center
                )
            }

            // Takes all the height left over, so the buttons and the legal notice stay at the
            // bottom however long the list is. The list scrolls inside this box.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                if (visiblePlaylists.isEmpty()) {
                    DemoPlaylistCard(
                        modifier = Modifier.width(760.dp),
                        onClick = { coroutineScope.launch(block = DemoWarningDelayBlock(showDemoWarningDialog)) }
                    )
                } else {
                    // Built once per composition with all the shared state, then called for each
                    // index with the lazy item scope as its receiver.
                    val itemContent = PlaylistItemContent(
                        items = visiblePlaylists,
                        lastIndex = visiblePlaylists.lastIndex,
                        firstItemFocus = firstItemFocus,
                        connectedPlaylist = connectedPlaylist,
                        focusGreen = PlaylistFocusGreen,
                        midnightBlue = PlaylistMidnightBlue,
                        midnightBorder = PlaylistMidnightBorder,
                        playlistStatusCache = playlistStatusCache,
                        coroutineScope = coroutineScope,
                        onPlaylistClick = onPlaylistClick,
                        onPlaylistLongClick = onPlaylistLongClick,
                        backFocus = backFocus,
                        addBtnFocus = addBtnFocus,
                        pendingReloadStatusKeys = pendingReloadStatusKeys,
                        expiredPlaylistToManage = expiredPlaylistToManage,
                        protectedPlaylistRequest = protectedPlaylistRequest
                    )
                    LazyColumn(
                        modifier = Modifier.width(760.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items(
                            count = visiblePlaylists.size,
                            key = PlaylistItemKeyFunction({ _, playlist -> playlist.playlistKey() }, visiblePlaylists),
                            contentType = PlaylistItemContentTypeFunction(visiblePlaylists)
                        ) { index -> itemContent(this, index) }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center
            ) {
                PlaylistActionButton(
                    text = domText(language, DomTextKey.ADD_LIST_ACTION),
                    modifier = Modifier
                        .focusRequester(addBtnFocus)
                        .focusProperties { right = reloadFocus; left = addBtnFocus },
                    onClick = { coroutineScope.launch { addPlaylistAfterDelay(onAddPlaylistClick) } }
                )
                Spacer(modifier = Modifier.width(20.dp))
                PlaylistActionButton(
                    text = if (isReloading.value) domText(language, DomTextKey.PLEASE_WAIT) else domText(language, DomTextKey.RELOAD_LIST_ACTION),
                    enabled = !isReloading.value,
                    modifier = Modifier
                        .focusRequester(reloadFocus)
                        .focusProperties { left = addBtnFocus; right = reloadFocus },
                    onClick = {
                        coroutineScope.launch {
                            // Receives all of the reload state. The status check in the effect
                            // above restarts only through changes to reloadRequestId or to the
                            // visible keys.
                            reloadPlaylists(
                                pendingReloadStatusKeys = pendingReloadStatusKeys,
                                visiblePlaylists = visiblePlaylists,
                                playlistStatusCache = playlistStatusCache,
                                onReloadClick = onReloadClick,
                                isReloading = isReloading,
                                reloadRequestId = reloadRequestId,
                                reloadStartedAtMs = reloadStartedAtMs,
                                isRemoteSyncPending = isRemoteSyncPending
                            )
                        }
                    }
                )
            }
            Text(
                text = domText(language, DomTextKey.PLAYLISTS_LEGAL_NOTICE),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
        }
    }

    // Cleared before the action runs, so the PIN dialog closes in every branch. The entered pin is
    // passed on with the playlist.
    protectedPlaylistRequest.value?.let { request ->
        PlaylistPinUnlockDialog(
            playlist = request.playlist,
            onUnlocked = { pin ->
                protectedPlaylistRequest.value = null
                when (request.action) {
                    ProtectedPlaylistAction.OPEN -> onPlaylistClick(request.playlist, pin)
                    ProtectedPlaylistAction.MANAGE -> onPlaylistLongClick(request.playlist, pin)
                    // Deletion is a suspending call, so it runs in the screen's scope. It receives
                    // the locally-deleted map and the status cache, both of which this screen
                    // reads.
                    ProtectedPlaylistAction.DELETE_EXPIRED -> coroutineScope.launch {
                        deleteProtectedPlaylist(request, pin, onDeletePlaylistClick, locallyDeletedPlaylistKeys, playlistStatusCache)
                    }
                }
            },
            onDismiss = { protectedPlaylistRequest.value = null }
        )
    }

    // The item content receives this state and is what sets it.
    expiredPlaylistToManage.value?.let { playlist ->
        PlaylistQuestionDialog(
            title = domText(language, DomTextKey.SUBSCRIPTION_EXPIRED),
            message = "${playlist.name}\n\n${domText(language, DomTextKey.EXPIRED_PLAYLIST_MESSAGE)}",
            confirmText = domText(language, DomTextKey.DELETE_ACTION),
            cancelText = domText(language, DomTextKey.CANCEL),
            onConfirm = {
                coroutineScope.launch {
                    // Confirm does not clear the dialog state here. The dialog stays open until
                    // expirePlaylist changes expiredPlaylistToManage, and it is also given the PIN
                    // request state.
                    expirePlaylist(
                        playlistToExpire = playlist,
                        onDeletePlaylistClick = onDeletePlaylistClick,
                        locallyDeletedPlaylistKeys = locallyDeletedPlaylistKeys,
                        playlistStatusCache = playlistStatusCache,
                        expiredPlaylistToManage = expiredPlaylistToManage,
                        protectedPlaylistRequest = protectedPlaylistRequest
                    )
                }
            },
            onCancel = { coroutineScope.launch { clearExpiredPlaylistAfterDelay(expiredPlaylistToManage) } }
        )
    }

    if (showDemoWarningDialog.value) {
        // Confirm clears the flag itself before starting the add. Cancel leaves clearing the flag
        // to a launched delayed block.
        PlaylistQuestionDialog(
            title = domText(language, DomTextKey.DEMO_MODE),
            message = domText(language, DomTextKey.DEMO_PRESENTATION_MESSAGE),
            confirmText = domText(language, DomTextKey.ADD_LIST_ACTION),
            cancelText = domText(language, DomTextKey.CLOSE),
            onConfirm = {
                showDemoWarningDialog.value = false
                coroutineScope.launch { addPlaylistAfterDelay(onAddPlaylistClick) }
            },
            onCancel = { coroutineScope.launch { dismissDemoWarningAfterDelay(showDemoWarningDialog) } }
        )
    }
}

/**
 * Asks the provider of every Xtream playlist (or M3U link with Xtream access) whose status is not
 * known yet, keeps the expiration it gives, and stores the resulting account state in the cache.
 */
private suspend fun checkPlaylistStatuses(
    context: Context,
    playlists: List<Playlist>,
    playlistStatusCache: SnapshotStateMap<String, String>,
    pendingReloadStatusKeys: SnapshotStateMap<String, Boolean>
) {
    // Playlists are handled one after another, so a slow provider holds up every playlist after
    // it.
    playlists
        .filter { it.type.equals("xtream", ignoreCase = true) || embeddedXtreamApiPlaylistOrNull(it) != null }
        .filter { playlistStatusCache[it.playlistKey()] == null }
        .forEach { playlist ->
            val userInfo = withContext(Dispatchers.IO) {
                runCatching { XtreamApi.getAccountInfo(forXtreamApiRequest(playlist)) }.getOrNull()?.user_info
            }
            // An unavailable account persists nothing, so any previously saved expiration and
            // expired flag stay as they were.
            val state = if (userInfo == null) {
                PlaylistAccountState.UNAVAILABLE
            } else {
                // A missing or non-numeric exp_date becomes 0, for example "abc" gives 0L. That 0
                // is then both persisted and passed on as the expiration.
                val expiration = userInfo.exp_date?.toLongOrNull() ?: 0L
                val expired = isPlaylistAccountExpired(userInfo.status, expiration)
                savePersistedAccountExpiration(context, playlist, expiration)
                savePersistedExpiredStatus(context, playlist, expired)
                resolvePlaylistAccountState(
                    isXtream = true,
                    authenticated = userInfo.auth ?: -1,
                    accountStatus = userInfo.status,
                    expirationTimestamp = expiration,
                    hasServerExpiredMarker = expired
                )
            }
            // The enum's name is stored, not the enum, since the cache holds strings.
            PlaylistStatusUpdater(playlistStatusCache, playlist.playlistKey(), pendingReloadStatusKeys)(state.name)
        }
}

/**
 * The example card shown while the device has no playlist of its own.
 */
@Composable
private fun DemoPlaylistCard(modifier: Modifier, onClick: () -> Unit) {
    val language = LocalDomLanguageController.current.language
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // onFocusChanged comes before focusable, so it observes the card's own focus. Indication is
    // null, so focus shows only through the colours and the border.
    Column(
        modifier = modifier
            .onFocusChanged { isFocused = it.isFocused }
            .background(if (isFocused) PlaylistFocusGreen.copy(alpha = 0.18f) else PlaylistMidnightBlue, shape)
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) PlaylistFocusGreen else PlaylistMidnightBorder, shape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .focusable()
            .padding(horizontal = 22.dp, vertical = 16.dp)
    ) {
        Text(domText(language, DomTextKey.DEMO_PLAYLIST_TITLE), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "${domText(language, DomTextKey.DEMO_LABEL)}  ·  ${domText(language, DomTextKey.DEMO_PROTECTED_CONTENT)}",
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 12.sp
        )
    }
}

/**
 * A pill button of the playlist screens; it grows and turns green while focused.
 */
@Composable
internal fun PlaylistActionButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Color = PlaylistFocusGreen,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // Animates between 1 and 1.05, so a focused button grows by five percent.
    val scale by animateFloatAsState(if (isFocused) 1.05f else 1f, label = "playlistActionScale")
    // A 50 percent corner radius gives round ends at any button width.
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .height(52.dp)
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            .background(if (isFocused) accent.copy(alpha = 0.28f) else Color(0xFF161C2A), shape)
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) accent else PlaylistMidnightBorder, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .focusable()
            .padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    }
}

/**
 * A yes/no question over the playlist screens. The first arrow press moves focus to the cancel
 * button, so a stray confirm is unlikely.
 */
@Composable
internal fun PlaylistQuestionDialog(
    title: String,
    message: String,
    confirmText: String,
    cancelText: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    val cancelFocus = remember { FocusRequester() }
    val navigationStarted = remember { mutableStateOf(false) }
    // The back key and other dismiss requests count as cancel, while taps outside do nothing. The
    // platform width is turned off so the 560 dp width applies.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false)
    ) {
        Box(
            modifier = Modifier
                .width(560.dp)
                .premiumDialogSurface(rememberPremiumDialogShape())
                .padding(horizontal = 30.dp, vertical = 26.dp),
            contentAlignment = Alignment.Center
        ) {
            // navigationStarted is remembered across recompositions, so the handler's first-press
            // behaviour happens once per dialog.
            val keyHandler = PlaylistFocusKeyHandler(this, navigationStarted, cancelFocus)
            Column(
                modifier = Modifier.onPreviewKeyEvent(keyHandler),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(14.dp))
                Text(message, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp, lineHeight = 22.sp, textAlign = TextAlign.Center)
                Spacer(modifier = Modifier.height(22.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    // Cancel comes first and holds the focus requester, so it gets focus when the
                    // dialog opens. Confirm uses the red accent.
                    PlaylistActionButton(
                        text = cancelText,
                        modifier = Modifier.focusRequester(cancelFocus),
                        onClick = onCancel
                    )
                    PlaylistActionButton(text = confirmText, accent = Color(0xFFFF5A5F), onClick = onConfirm)
                }
            }
        }
    }
    // The same one-frame wait as on the screens, so the cancel button is attached before focus is
    // requested.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        runCatching { cancelFocus.requestFocus() }
    }
}
