/*
 * Shows one playlist's details in a card with three option buttons below, and runs a two-step
 * deletion. The expiration row first shows the value from PlaylistInfoManager.peekInfo, and
 * loadInfo's result replaces it when it returns. Both are tied to the playlist, so a different
 * playlist starts over. Connect and edit call the caller's callbacks directly. Delete only opens a
 * confirmation dialog, whose confirm launches onDelete in the screen's coroutine scope. Focus
 * starts on the connect button, and down from the back button also leads there.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The options of one playlist (route "playlist_options"): its server, user, connection and account
 * expiration, then connect, edit or delete it. Deleting asks first and stays on the screen when the
 * deletion fails (onDelete returns false).
 */
@Composable
internal fun PlaylistOptionsScreen(
    playlist: Playlist,
    isConnected: Boolean,
    onConnect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: suspend () -> Boolean,
    onBackClick: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val context = LocalContext.current
    // This scope survives recomposition and is cancelled when the screen leaves composition, which
    // also cancels a deletion that is still running.
    val coroutineScope = rememberCoroutineScope()
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    // This is true from the moment the dialog is confirmed until onDelete returns or throws. While
    // it is true, the delete button does not open the dialog again, so a second deletion cannot
    // start on top of a running one.
    val isDeleting = remember { mutableStateOf(false) }
    val backFocus = remember { FocusRequester() }
    val connectFocus = remember { FocusRequester() }
    // Keyed by playlist, so a different playlist gets a fresh state seeded from peekInfo instead
    // of keeping the previous playlist's date.
    val expiration = remember(playlist) { mutableStateOf(PlaylistInfoManager.peekInfo(context, playlist).expirationDateTime) }

    // The system back key leaves the screen the same way the on-screen back button does.
    BackHandler(onBack = onBackClick)
    LaunchedEffect(playlist) {
        // Restarts with the playlist. A load still running for the previous playlist is cancelled,
        // so it cannot write that playlist's date over the new one.
        expiration.value = PlaylistInfoManager.loadInfo(context, playlist).expirationDateTime
    }
    LaunchedEffect(Unit) {
        // Waits one frame so the connect button's focus requester is attached first. Requesting
        // focus through an unattached requester throws, and runCatching drops that failure.
        withFrameNanos { }
        runCatching { connectFocus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(painterResource(R.drawable.tv_background), contentScale = ContentScale.Crop)
            .padding(start = 40.dp, top = 30.dp, end = 40.dp, bottom = 20.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.fillMaxWidth().height(70.dp)) {
                // Down from the back button goes to connect, which is the only option button given
                // a focus requester.
                PremiumPageBackButton(
                    focusRequester = backFocus,
                    downFocusRequester = connectFocus,
                    onClick = onBackClick,
                    modifier = Modifier.align(Alignment.CenterStart)
                )
                Text(
                    text = playlist.name.ifBlank { domText(language, DomTextKey.PLAYLIST_LABEL) },
                    color = Color.White,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Column(
                modifier = Modifier
                    .width(640.dp)
                    .background(Color(0xD1101A2C), RoundedCornerShape(18.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 26.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                PlaylistInfoRow(domText(language, DomTextKey.SERVER_LABEL), playlist.server)
                // The user row is left out entirely when the username is blank, so the card can
                // have three or four rows.
                if (playlist.username.isNotBlank()) {
                    PlaylistInfoRow(domText(language, DomTextKey.USER_LABEL), playlist.username)
                }
                PlaylistInfoRow(
                    domText(language, DomTextKey.STATUS_LABEL),
                    domText(language, if (isConnected) DomTextKey.CONNECTED_LABEL else DomTextKey.NOT_CONNECTED_LABEL)
                )
                PlaylistInfoRow(domText(language, DomTextKey.PLAYLIST_EXPIRATION), expiration.value)
            }
            Spacer(modifier = Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                PlaylistOptionButton(
                    title = domText(language, DomTextKey.CONNECT_ACTION),
                    description = domText(language, DomTextKey.CONNECT_PLAYLIST_DESCRIPTION),
                    modifier = Modifier.focusRequester(connectFocus),
                    onClick = onConnect
                )
                PlaylistOptionButton(
                    title = domText(language, DomTextKey.EDIT_ACTION),
                    description = domText(language, DomTextKey.EDIT_PLAYLIST_DESCRIPTION),
                    onClick = onEdit
                )
                PlaylistOptionButton(
                    title = domText(language, DomTextKey.DELETE_ACTION),
                    description = domText(language, DomTextKey.DELETE_PLAYLIST_DESCRIPTION),
                    onClick = { if (!isDeleting.value) showDeleteConfirmation.value = true }
                )
            }
        }
    }

    if (showDeleteConfirmation.value) {
        // The prompt and the playlist name go on the first line, and the irreversibility notice on
        // the second.
        PlaylistQuestionDialog(
            title = domText(language, DomTextKey.WARNING_LABEL),
            message = "${domText(language, DomTextKey.DELETE_PLAYLIST_PROMPT)} ${playlist.name}\n${domText(language, DomTextKey.IRREVERSIBLE_ACTION)}",
            confirmText = domText(language, DomTextKey.YES_ACTION),
            cancelText = domText(language, DomTextKey.NO_ACTION),
            onConfirm = {
                showDeleteConfirmation.value = false
                isDeleting.value = true
                coroutineScope.launch {
                    // The dialog is closed and the busy flag set before the coroutine starts, so
                    // the delete button is blocked at once. The finally block clears the flag
                    // whether onDelete returns true, returns false or throws.
                    try {
                        onDelete()
                    } finally {
                        isDeleting.value = false
                    }
                }
            },
            onCancel = { showDeleteConfirmation.value = false }
        )
    }
}

@Composable
private fun PlaylistInfoRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The fixed 190 dp label width lines up the values of all rows in one column.
        Text(label, color = Color.White.copy(alpha = 0.55f), fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(190.dp))
        // Limited to one line, so a long server address is cut off rather than making the card
        // taller.
        Text(value, color = Color.White, fontSize = 14.sp, maxLines = 1)
    }
}

@Composable
private fun PlaylistOptionButton(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The caller's modifier goes on the button, not on the column, so a focus requester passed
        // in attaches to the focusable element. The description below it never takes focus.
        PlaylistActionButton(text = title, modifier = modifier.width(180.dp), onClick = onClick)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            description,
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(180.dp)
        )
    }
}
