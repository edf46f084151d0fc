/*
 * Collects the four Xtream account fields for a new or edited playlist and drives D-pad focus
 * between them. Each field has its own FocusRequester, wired in a fixed chain from the back button
 * through name, server, user and password to the save button. Submitting trims and checks the
 * fields and builds a candidate Playlist. It then hands the candidate to checkAndAddPlaylist in a
 * coroutine, along with the isChecking flag and the syncMessage state that the screen displays.
 * While isChecking is true, back, the back button and submit all do nothing.
 */
package com.miberix.miberix

import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The Xtream Codes form (route "xtream"): name, server, user and password, then the account is
 * checked with the provider (checkAndAddPlaylist) before onAddPlaylist saves it. Editing starts from
 * the playlist's own values. Every field must be filled.
 */
@Composable
fun XtreamScreen(
    playlistToEdit: Playlist? = null,
    onBackClick: () -> Unit,
    onAddPlaylist: suspend (Playlist) -> Boolean
) {
    val language = LocalDomLanguageController.current.language
    // The coroutine started by submit reads this holder, so it sees the current language even if
    // the language changes during the check; submit itself uses the language from composition.
    val noticeLanguage = rememberUpdatedState(language)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isChecking = remember { mutableStateOf(false) }
    val syncMessage = remember { mutableStateOf("") }
    // The field states are keyed on playlistToEdit, so opening a different playlist resets them;
    // null gives empty fields for a new playlist.
    val name = remember(playlistToEdit) { mutableStateOf(playlistToEdit?.name ?: "") }
    val server = remember(playlistToEdit) { mutableStateOf(playlistToEdit?.server ?: "") }
    val username = remember(playlistToEdit) { mutableStateOf(playlistToEdit?.username ?: "") }
    val password = remember(playlistToEdit) { mutableStateOf(playlistToEdit?.password ?: "") }

    // All six requesters are remembered without keys, so the focus chain stays stable across
    // recompositions.
    val backFocus = remember { FocusRequester() }
    val nameFocus = remember { FocusRequester() }
    val serverFocus = remember { FocusRequester() }
    val userFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    // Waiting one frame lets the name field attach its requester; runCatching keeps a failed focus
    // request from crashing the screen.
    LaunchedEffect(nameFocus) {
        withFrameNanos { }
        runCatching { nameFocus.requestFocus() }
    }
    // Leaving is ignored while the account is being checked.
    BackHandler { if (!isChecking.value) onBackClick() }

    // The labelled lambda allows early returns; the first guard ignores repeated presses while a
    // check is already running.
    val submit = submit@{
        if (isChecking.value) return@submit
        // Values are trimmed before validation and storage, so "  bob " is saved as "bob" and a
        // field of only spaces counts as empty.
        val cleanName = name.value.trim()
        val cleanServer = server.value.trim()
        val cleanUser = username.value.trim()
        val cleanPassword = password.value.trim()
        // A single empty field stops the submit with a toast and leaves isChecking, syncMessage
        // and the fields unchanged.
        if (cleanName.isBlank() || cleanServer.isBlank() || cleanUser.isBlank() || cleanPassword.isBlank()) {
            Toast.makeText(context, domText(language, DomTextKey.FILL_ALL_FIELDS), Toast.LENGTH_SHORT).show()
            return@submit
        }
        // The flag is raised before the coroutine starts, so the button shows PLEASE_WAIT and is
        // disabled on this same recomposition.
        isChecking.value = true
        syncMessage.value = domText(language, DomTextKey.VERIFYING_ACCOUNT)
        // A new Playlist is built from the cleaned values every time, with its type fixed to
        // "xtream".
        val candidate = Playlist(
            name = cleanName,
            // The server is stored as the provider root (scheme added, player_api.php or get.php
            // dropped); a value that cannot be read as an address is checked as typed.
            server = normalizeXtreamServerUrlOrNull(cleanServer) ?: cleanServer,
            username = cleanUser,
            password = cleanPassword,
            type = "xtream"
        )
        // The launch happens in the screen's composition scope, so leaving the screen cancels the
        // check.
        scope.launch {
            checkAndAddPlaylist(candidate, context, noticeLanguage, isChecking, syncMessage, onAddPlaylist)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(painterResource(id = R.drawable.tv_background), contentScale = ContentScale.Crop)
    ) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The on-screen back button uses the same isChecking guard as the system back
                // handler.
                PremiumPageBackButton(
                    focusRequester = backFocus,
                    downFocusRequester = nameFocus,
                    onClick = { if (!isChecking.value) onBackClick() }
                )
                Spacer(modifier = Modifier.width(20.dp))
                Text(
                    text = "XTREAM CODES",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                    letterSpacing = 2.sp
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The panel is a fixed 790 dp wide and centred; on narrower screens it is not
                // shrunk to fit.
                Column(
                    modifier = Modifier
                        .width(790.dp)
                        .background(Color(0xD10E1A30), RoundedCornerShape(22.dp))
                        .border(1.dp, Color(0xFF00E5FF).copy(alpha = 0.18f), RoundedCornerShape(22.dp))
                        .padding(horizontal = 26.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // The focus chain runs back, then name, server, user, password, then save;
                    // each field names its neighbours both ways so up and down retrace the same
                    // path.
                    XtreamFormField(
                        label = domText(language, DomTextKey.PLAYLIST_NAME),
                        value = name.value,
                        onValueChange = { name.value = it },
                        placeholder = domText(language, DomTextKey.MY_PLAYLIST_PLACEHOLDER),
                        focusRequester = nameFocus,
                        previous = backFocus,
                        next = serverFocus
                    )
                    XtreamFormField(
                        label = domText(language, DomTextKey.SERVER_URL),
                        value = server.value,
                        onValueChange = { server.value = it },
                        placeholder = domText(language, DomTextKey.SERVER_URL_PLACEHOLDER),
                        focusRequester = serverFocus,
                        previous = nameFocus,
                        next = userFocus
                    )
                    XtreamFormField(
                        label = domText(language, DomTextKey.USERNAME),
                        value = username.value,
                        onValueChange = { username.value = it },
                        placeholder = domText(language, DomTextKey.USERNAME_PLACEHOLDER),
                        focusRequester = userFocus,
                        previous = serverFocus,
                        next = passwordFocus
                    )
                    // Only the last field uses Done, and its next target is the save button, so
                    // finishing the keyboard lands on save rather than submitting.
                    XtreamFormField(
                        label = domText(language, DomTextKey.PASSWORD),
                        value = password.value,
                        onValueChange = { password.value = it },
                        placeholder = "••••••",
                        focusRequester = passwordFocus,
                        previous = userFocus,
                        next = saveFocus,
                        imeAction = ImeAction.Done
                    )
                }
            }
            Spacer(modifier = Modifier.height(28.dp))
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The checking label takes priority over the edit or add label, so it shows
                // whichever mode the screen is in.
                PlaylistActionButton(
                    text = when {
                        isChecking.value -> domText(language, DomTextKey.PLEASE_WAIT)
                        playlistToEdit != null -> domText(language, DomTextKey.EDIT_PLAYLIST_ACTION)
                        else -> domText(language, DomTextKey.ADD_PLAYLIST_ACTION)
                    },
                    enabled = !isChecking.value,
                    accent = Color(0xFF00E5FF),
                    modifier = Modifier
                        .width(320.dp)
                        .focusRequester(saveFocus)
                        .focusProperties { up = passwordFocus; down = saveFocus; left = saveFocus; right = saveFocus },
                    onClick = submit
                )
                // The status line is drawn only when syncMessage is not blank, and its text goes
                // through domDeferredUiText before display.
                if (syncMessage.value.isNotBlank()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        domDeferredUiText(syncMessage.value),
                        color = Color(0xFF00E5FF).copy(alpha = 0.9f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

@Composable
private fun XtreamFormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester,
    previous: FocusRequester,
    next: FocusRequester,
    imeAction: ImeAction = ImeAction.Next
) {
    // Left and right point at the field itself, so horizontal D-pad presses stay inside it; up and
    // down go to previous and next.
    Column {
        Text(label, color = Color(0xFFDCE8F0), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(8.dp))
        // The keyboard's next action and the explicit move callbacks all request focus directly;
        // runCatching ignores a request on a requester that is not attached.
        M3uTvTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            imeAction = imeAction,
            modifier = Modifier.focusProperties { up = previous; down = next; left = focusRequester; right = focusRequester },
            focusRequester = focusRequester,
            onNextFocus = { runCatching { next.requestFocus() } },
            onMoveUp = { runCatching { previous.requestFocus() } },
            onMoveDown = { runCatching { next.requestFocus() } }
        )
    }
}
