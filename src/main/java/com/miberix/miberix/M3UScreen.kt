/*
 * Shows a TV-style form for entering a playlist name and an M3U link, with every D-pad move
 * between the back button, both fields, the short-link help button and the save button wired by
 * hand through FocusRequesters. Pressing save trims both fields and launches addM3uPlaylist in a
 * coroutine. It passes the MutableState objects for the status message, the language and the
 * saving flag, so that function can update the screen while it runs. While isSaving or isLeaving
 * is true, the buttons are disabled and back does nothing. A help overlay keeps focus on its close
 * button and hands focus back to the help button when it closes. M3uTvTextField keeps its text
 * read-only until center or enter is pressed, so the D-pad moves focus instead of the cursor.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.launch
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * A non-null playlistToEdit fills in the name and server fields and switches the button label to
 * the edit action; onAddPlaylist is passed through to addM3uPlaylist, which calls it during a
 * save.
 */
@Composable
fun M3UScreen(
    playlistToEdit: Playlist? = null,
    onBackClick: () -> Unit,
    onAddPlaylist: suspend (Playlist) -> Boolean
) {
    val language = LocalDomLanguageController.current.language
    // Wrapped in rememberUpdatedState so the save coroutine reads the language current at the
    // moment it writes a notice, even if the language changes mid-save.
    val noticeLanguage = rememberUpdatedState(language)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The state object itself is kept as well as the delegated var, because addM3uPlaylist
    // receives the MutableState and writes to it from the coroutine.
    val isSavingState = remember { mutableStateOf(false) }
    var isSaving by isSavingState
    // Only ever set to true in this function, so once leaving has started it stays blocked for
    // this composition of the screen.
    var isLeaving by remember { mutableStateOf(false) }
    // Kept as a state object for the same reason as isSavingState: the save coroutine writes
    // status text into it directly.
    val statusMessageState = remember { mutableStateOf("") }
    var statusMessage by statusMessageState
    var showShortUrlHelp by remember { mutableStateOf(false) }
    // Keyed on playlistToEdit, so passing a different playlist resets the field; a null playlist
    // gives an empty string.
    var playlistName by remember(playlistToEdit) { mutableStateOf(playlistToEdit?.name ?: "") }
    var inputUrl by remember(playlistToEdit) { mutableStateOf(playlistToEdit?.server ?: "") }
    val themeAccent = Color(0xFFB066FF)
    val themeAccentDark = Color(0xFF8A2BE2)

    // These requesters form an explicit D-pad graph through the focusProperties blocks below; a
    // requester only works once its modifier is attached, hence the runCatching around each
    // requestFocus.
    val backFocus = remember { FocusRequester() }
    val nameFocus = remember { FocusRequester() }
    val urlFocus = remember { FocusRequester() }
    val shortUrlHelpFocus = remember { FocusRequester() }
    val shortUrlHelpCloseFocus = remember { FocusRequester() }
    val saveFocus = remember { FocusRequester() }

    // Removing the overlay also removes the focused close button, so after one frame focus is sent
    // back to the help button. Otherwise it would land wherever the system chose.
    fun closeShortUrlHelp() {
        showShortUrlHelp = false
        scope.launch {
            // Waits for the frame in which the overlay is gone, so the request is not made while
            // the close button still holds focus.
            withFrameNanos { }
            runCatching { shortUrlHelpFocus.requestFocus() }
        }
    }

    // Keyed on a remembered requester, so it runs once when the screen enters composition; the
    // frame wait lets the name field attach its focusRequester before the request.
    LaunchedEffect(nameFocus) {
        withFrameNanos { }
        runCatching { nameFocus.requestFocus() }
    }

    // Runs each time the flag flips; only the open case acts, moving focus onto the close button
    // once the overlay has been composed.
    LaunchedEffect(showShortUrlHelp) {
        if (showShortUrlHelp) {
            withFrameNanos { }
            runCatching { shortUrlHelpCloseFocus.requestFocus() }
        }
    }

    // The guard means onBackClick is called at most once, and never while a save is in flight.
    fun leaveScreen() {
        if (isLeaving || isSaving) return

        isLeaving = true
        onBackClick()
    }

    // The first back press closes the help overlay if it is open; only a back press with the
    // overlay closed leaves the screen.
    BackHandler {
        if (showShortUrlHelp) {
            closeShortUrlHelp()
            return@BackHandler
        }

        leaveScreen()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .paint(painterResource(id = R.drawable.tv_background), contentScale = ContentScale.Crop)
    ) {

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp)
        ) {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Pressing down from the back button goes straight to the name field.
                PremiumPageBackButton(
                    focusRequester = backFocus,
                    downFocusRequester = nameFocus,
                    onClick = {
                        leaveScreen()
                    }
                )

                Spacer(modifier = Modifier.width(20.dp))
                Text(
                    text = domText(language, DomTextKey.M3U_URL_TITLE),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                    letterSpacing = 2.sp
                )
            }

            Spacer(modifier = Modifier.height(28.dp))

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The form card has a fixed width of 790dp and is centred by the surrounding Box.
                Column(
                    modifier = Modifier
                        .width(790.dp)
                        .shadow(
                            elevation = 18.dp,
                            shape = RoundedCornerShape(22.dp),
                            clip = false
                        )
                        .background(
                            brush = Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xD11E172C),
                                    Color(0xC20D0A16)
                                )
                            ),
                            shape = RoundedCornerShape(22.dp)
                        )
                        .border(
                            1.dp,
                            themeAccent.copy(alpha = 0.18f),
                            RoundedCornerShape(22.dp)
                        )
                        .padding(horizontal = 26.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp)
                ) {

                    Column {
                        Text(
                            domText(language, DomTextKey.PLAYLIST_NAME),
                            color = Color(0xFFE5DCF0),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        // Left and right point the field at itself so focus cannot escape
                        // sideways; in non-editing mode the onMove callbacks do the moving,
                        // because the preview key handler consumes the D-pad keys first.
                        M3uTvTextField(
                            value = playlistName,
                            onValueChange = { playlistName = it },
                            placeholder = domText(language, DomTextKey.MY_CINEMA_PLAYLIST_PLACEHOLDER),
                            imeAction = ImeAction.Next,
                            modifier = Modifier
                                .focusProperties { up = backFocus; down = urlFocus; left = nameFocus; right = nameFocus },
                            focusRequester = nameFocus,
                            onNextFocus = { runCatching { urlFocus.requestFocus() } },
                            onMoveUp = { runCatching { backFocus.requestFocus() } },
                            onMoveDown = { runCatching { urlFocus.requestFocus() } },
                            onMoveLeft = {},
                            onMoveRight = { }
                        )
                    }

                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                domText(language, DomTextKey.M3U_LINK_LABEL),
                                color = Color(0xFFE5DCF0),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )

                            // Local focus flag that only drives the help button's colours and
                            // border.
                            var helpButtonFocused by remember { mutableStateOf(false) }

                            // focusRequester and focusProperties come before focusable in the
                            // chain so they apply to this button's own focus target; right points
                            // at itself so focus stops at the row's edge.
                            Box(
                                modifier = Modifier
                                    .height(28.dp)
                                    .focusRequester(shortUrlHelpFocus)
                                    .focusProperties { up = nameFocus; down = urlFocus; right = shortUrlHelpFocus }
                                    .onFocusChanged { helpButtonFocused = it.isFocused }
                                    .background(
                                        if (helpButtonFocused) themeAccentDark.copy(alpha = 0.24f) else Color.Transparent,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .border(
                                        if (helpButtonFocused) 1.5.dp else 1.dp,
                                        if (helpButtonFocused) themeAccent else themeAccent.copy(alpha = 0.28f),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = !isSaving && !isLeaving,
                                        onClick = { showShortUrlHelp = true }
                                    )
                                    .focusable()
                                    .padding(horizontal = 10.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    domHelpText(DomHelpTextKey.SHORT_LINK_HELP),
                                    color = if (helpButtonFocused) Color.White else themeAccent.copy(alpha = 0.88f),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        // Uses the Done IME action; right jumps to the help button above, and down
                        // reaches save.
                        M3uTvTextField(
                            value = inputUrl,
                            onValueChange = { inputUrl = it },
                            placeholder = domText(language, DomTextKey.M3U_URL_PLACEHOLDER),
                            imeAction = ImeAction.Done,
                            modifier = Modifier
                                .focusProperties { up = nameFocus; down = saveFocus; left = urlFocus; right = shortUrlHelpFocus },
                            focusRequester = urlFocus,
                            onNextFocus = { runCatching { saveFocus.requestFocus() } },
                            onMoveUp = { runCatching { nameFocus.requestFocus() } },
                            onMoveDown = { runCatching { saveFocus.requestFocus() } },
                            onMoveLeft = {},
                            onMoveRight = { runCatching { shortUrlHelpFocus.requestFocus() } }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(34.dp))

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // saveFocused drives the button's scale, shadow, background and border.
                var saveFocused by remember { mutableStateOf(false) }
                val saveInteraction = remember { MutableInteractionSource() }
                val savePressed by saveInteraction.collectIsPressedAsState()
                // Pressed wins over focused: 0.96 while pressed, 1.025 when only focused, 1
                // otherwise, animated between them.
                val saveScale by animateFloatAsState(
                    targetValue = if (savePressed) 0.96f else if (saveFocused) 1.025f else 1f,
                    label = "saveScale"
                )

                val actionText = if (playlistToEdit != null) {
                    domText(language, DomTextKey.EDIT_PLAYLIST_ACTION)
                } else {
                    domText(language, DomTextKey.ADD_PLAYLIST_ACTION)
                }
                val waitText = domText(language, DomTextKey.PLEASE_WAIT)
                // Button width and font size follow the longest label so translations fit
                val longestLabel = max(actionText.length, waitText.length)
                // Example: a 20-character label gives 20 × 9.5 + 96 = 286dp at 16sp; a
                // 40-character label gives 476dp at 13sp. Anything under about 19.4 characters is
                // clamped up to 280dp.
                val buttonWidth = (longestLabel * 9.5f + 96f).coerceIn(280f, 520f).dp
                // The size is picked from the longer of the two labels, so the button keeps the
                // same size and font when its text swaps to the wait label.
                val buttonFontSize = when {
                    longestLabel <= 24 -> 16.sp
                    longestLabel <= 32 -> 15.sp
                    longestLabel <= 42 -> 13.sp
                    else -> 11.sp
                }
                // The label swaps while saving; the width and font do not change because both were
                // sized from the longest label.
                val buttonText = if (isSaving) waitText else actionText

                Box(
                    modifier = Modifier
                        .width(buttonWidth)
                        .height(60.dp)
                        .scale(saveScale)
                        .shadow(
                            elevation = if (saveFocused) 16.dp else 7.dp,
                            shape = RoundedCornerShape(50),
                            clip = false
                        )
                        .focusRequester(saveFocus)
                        .focusProperties { up = urlFocus; down = saveFocus; left = saveFocus; right = saveFocus }
                        .onFocusChanged { saveFocused = it.isFocused }
                        .background(
                            brush = if (saveFocused) {
                                Brush.horizontalGradient(listOf(Color(0xFF38125E), themeAccentDark))
                            } else {
                                SolidColor(Color(0xFF161224))
                            },
                            shape = RoundedCornerShape(50)
                        )
                        .border(
                            if (saveFocused) 2.5.dp else 1.dp,
                            if (saveFocused) themeAccent else themeAccentDark.copy(alpha = 0.5f),
                            RoundedCornerShape(50)
                        )
                        .clickable(
                            interactionSource = saveInteraction,
                            indication = null,
                            enabled = !isSaving && !isLeaving
                        ) {
                            // Setting isSaving before launching disables this button, the help
                            // button and leaving, so a second press cannot start a parallel save.
                            // addM3uPlaylist clears it unless the playlist was added.
                            isSaving = true
                            // Clears any message from an earlier attempt before the new one
                            // starts.
                            statusMessage = ""
                            // rememberCoroutineScope ties this launch to the screen, so leaving
                            // composition cancels a save still in progress.
                            scope.launch {
                                // Leading and trailing spaces are trimmed from both fields, so
                                // pasted URLs with stray whitespace are stored clean. A blank link
                                // fails the validation.
                                addM3uPlaylist(
                                    cleanName = playlistName.trim(),
                                    cleanUrl = inputUrl.trim(),
                                    onAddPlaylist = onAddPlaylist,
                                    context = context,
                                    syncMessage = statusMessageState,
                                    noticeLanguage = noticeLanguage,
                                    isSaving = isSavingState
                                )
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Spinner and gap are shown only while saving, to the left of the wait
                        // label.
                        if (isSaving) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                color = themeAccent,
                                strokeWidth = 2.dp
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                        }
                        Text(
                            text = buttonText,
                            color = Color.White,
                            fontSize = buttonFontSize,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // Shown only when the message has non-blank text; an empty or whitespace-only
                // message takes no space.
                if (statusMessage.isNotBlank()) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        domDeferredUiText(statusMessage),
                        color = themeAccent.copy(alpha = 0.9f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        // Drawn after the form column inside the same Box, so it covers the form; focus is held
        // inside it by the Cancel properties on the close button.
        if (showShortUrlHelp) {
            // Remembered inside the if, so it starts false each time the overlay opens.
            var closeFocused by remember { mutableStateOf(false) }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xE8000000)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .width(600.dp)
                        .background(Color(0xFF11101C), RoundedCornerShape(22.dp))
                        .border(1.5.dp, themeAccent.copy(alpha = 0.75f), RoundedCornerShape(22.dp))
                        .padding(horizontal = 34.dp, vertical = 28.dp)
                ) {
                    Text(
                        domHelpText(DomHelpTextKey.CREATE_SHORT_LINK),
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.2.sp
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    Text(
                        domHelpText(DomHelpTextKey.SHORT_LINK_SERVICE),
                        color = themeAccent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(18.dp))

                    Text(
                        domHelpText(DomHelpTextKey.SHORT_LINK_STEPS),
                        color = Color.White.copy(alpha = 0.88f),
                        fontSize = 15.sp,
                        lineHeight = 24.sp
                    )

                    Spacer(modifier = Modifier.height(18.dp))

                    Text(
                        domHelpText(DomHelpTextKey.SHORT_LINK_WARNING),
                        color = Color(0xFFFFC857),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 19.sp
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // The close button is the only focusable element in the overlay; focus arrives
                    // here through the showShortUrlHelp LaunchedEffect.
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .width(170.dp)
                            .height(46.dp)
                            .focusRequester(shortUrlHelpCloseFocus)
                            // Keeps D-pad focus on the close button while the help is open
                            .focusProperties {
                                // Cancel on all four directions stops every D-pad move, so focus
                                // cannot reach the form behind the overlay.
                                up = FocusRequester.Cancel
                                down = FocusRequester.Cancel
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            }
                            .onFocusChanged { closeFocused = it.isFocused }
                            .background(
                                if (!closeFocused) Color(0xFF1B1729) else themeAccentDark,
                                RoundedCornerShape(14.dp)
                            )
                            .border(
                                if (closeFocused) 2.dp else 1.dp,
                                if (closeFocused) themeAccent else themeAccent.copy(alpha = 0.45f),
                                RoundedCornerShape(14.dp)
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = ::closeShortUrlHelp
                            )
                            .focusable(),
                        contentAlignment = Alignment.Center
                    ) {
                        // Label comes from domUiLabel, with a literal fallback string given as the
                        // second argument.
                        Text(
                            domUiLabel(DomTextKey.CLOSE, "FERMER"),
                            color = Color.White,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.sp
                        )
                    }
                }
            }
        }
    }
}
/**
 * Built lazily on first access and then reused; it is a stroke-only return arrow whose head meets
 * at (4,9), runs right to (14,9) and curves down to end at (14,20) in a 24-unit viewport.
 */
private val M3uIconReturn: ImageVector by lazy {
    ImageVector.Builder(
        name = "M3uIconReturn",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = listOf(
            PathNode.MoveTo(9f, 14f),
            PathNode.LineTo(4f, 9f),
            PathNode.LineTo(9f, 4f),
            PathNode.MoveTo(4f, 9f),
            PathNode.LineTo(14f, 9f),
            PathNode.CurveTo(18f, 9f, 20f, 11f, 20f, 15f),
            PathNode.CurveTo(20f, 19f, 18f, 20f, 14f, 20f)
        ),
        fill = null,
        stroke = SolidColor(Color.White),
        strokeLineWidth = 2.2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

// ─────────────────────────── TV Screen ───────────────────────────

@Composable
internal fun M3uTvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    imeAction: ImeAction,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester,
    onNextFocus: () -> Unit = {},
    onMoveUp: () -> Unit = {},
    onMoveDown: () -> Unit = {},
    onMoveLeft: () -> Unit = {},
    onMoveRight: () -> Unit = {}
) {
    // isFocused drives the outer box styling; isEditing decides whether keys edit the text or move
    // focus and whether the field is read-only.
    var isFocused by remember { mutableStateOf(false) }
    var isEditing by remember { mutableStateOf(false) }
    // May be null; every use below goes through a safe call, so a missing controller only skips
    // showing or hiding the keyboard.
    val keyboard = LocalSoftwareKeyboardController.current

    // Enabled only while editing, so back first leaves editing and hides the keyboard. It is
    // registered after the screen's BackHandler and so takes precedence over it while enabled.
    BackHandler(enabled = isEditing) {
        keyboard?.hide()
        isEditing = false
    }
    // Shows the keyboard one frame after editing starts, once readOnly has been turned off for the
    // field.
    LaunchedEffect(isEditing) {
        if (isEditing) {
            withFrameNanos {}
            keyboard?.show()
        }
    }

    // The outer box carries the focus styling; the inner field's own borders and containers are
    // made transparent so only this decoration shows.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .scale(if (isFocused) 1.012f else 1f)
            .shadow(
                elevation = if (isFocused) 12.dp else 2.dp,
                shape = RoundedCornerShape(13.dp),
                clip = false
            )
            .background(
                brush = if (isFocused)
                    Brush.horizontalGradient(listOf(Color(0xFF32164E), Color(0xFF1A132B)))
                else
                    Brush.verticalGradient(listOf(Color(0xFF1B172A), Color(0xFF11101C))),
                shape = RoundedCornerShape(13.dp)
            )
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) Color(0xFFB066FF) else Color(0xFF51465F),
                shape = RoundedCornerShape(13.dp)
            ),
        contentAlignment = Alignment.CenterStart
    ) {
        // The caller's modifier is applied to the inner field, not the Box, so its focusProperties
        // act on the element that actually takes focus.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onFocusChanged {
                    // Losing focus always ends editing, so returning to the field starts read-only
                    // again.
                    isFocused = it.isFocused
                    if (!it.isFocused) isEditing = false
                }
                .onPreviewKeyEvent(
                    // D-pad keys move between fields until the field is put into editing mode
                    remember<(KeyEvent) -> Boolean>(onMoveUp, onMoveDown, onMoveLeft, onMoveRight) {
                    {
                        // While editing, every key passes through to the text field untouched.
                        if (isEditing) {
                            false
                        } else if (it.type == KeyEventType.KeyDown) {
                            // Only KeyDown is handled, so the matching KeyUp passes through; codes
                            // are compared as Android key codes from the native event.
                            when (it.nativeKeyEvent.keyCode) {
                                android.view.KeyEvent.KEYCODE_DPAD_UP    -> { onMoveUp(); true }
                                android.view.KeyEvent.KEYCODE_DPAD_DOWN  -> { onMoveDown(); true }
                                android.view.KeyEvent.KEYCODE_DPAD_LEFT  -> { onMoveLeft(); true }
                                android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> { onMoveRight(); true }
                                // Center or enter switches to editing mode, which makes the field
                                // writable and triggers the keyboard effect; focus does not move.
                                android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                                android.view.KeyEvent.KEYCODE_ENTER     -> { isEditing = true; true }
                                else -> false
                            }
                        } else false
                    }
                }
                ),
            readOnly = !isEditing,
            isError = false,
            visualTransformation = VisualTransformation.None,
            keyboardOptions = KeyboardOptions(imeAction = imeAction),
            keyboardActions = KeyboardActions(
                onAny = remember<KeyboardActionScope.() -> Unit>(keyboard, onNextFocus) {
                    { isEditing = false; keyboard?.hide(); onNextFocus() }
                }
            ),
            singleLine = false,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor        = Color.White,
                focusedBorderColor      = Color.Transparent,
                unfocusedBorderColor    = Color.Transparent,
                focusedContainerColor   = Color.Transparent,
                unfocusedContainerColor = Color.Transparent
            )
        )

        // The placeholder is drawn by hand over the field and disappears once the field has text
        // or editing begins.
        if (value.isEmpty() && !isEditing) {
            Text(
                text = placeholder,
                modifier = Modifier.padding(horizontal = 18.dp),
                color = Color.White.copy(alpha = 0.30f),
                fontSize = 16.sp,
                maxLines = 1
            )
        }
    }
}

// Small state readers and writers, no-op callbacks and focus and keyboard handlers used by the
// M3U screen and its text field.

private fun m3uTvTextFieldNoOp() {
    // Returns immediately with no effect.
    return
}

private fun m3uTvTextFieldNoOp2() {
    return
}

private fun m3uTvTextFieldNoOp3() {
    return
}

private fun m3uTvTextFieldNoOp4() {
    return
}

private fun m3uTvTextFieldNoOp5() {
    return
}

/**
 * Reads the current value of the given Boolean state.
 */
private fun m3uTvTextFieldShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the value into the given Boolean state, which recomposes any readers.
 */
private fun setM3uTvTextFieldShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the current value of the given Boolean state, just like m3uTvTextFieldShown.
 */
private fun m3uTvTextFieldActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the Boolean state; closeM3uTvKeyboard and onM3uTvImeAction use it to end text input.
 */
private fun setM3uTvTextFieldActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Ends text input and hides the on-screen keyboard.
private fun closeM3uTvKeyboard(
    controller: SoftwareKeyboardController?,
    inputActive: MutableState<Boolean>
) {
    // Input is marked inactive before the keyboard is hidden; a null controller only skips the
    // hide.
    setM3uTvTextFieldActive(inputActive, false)
    controller?.hide()
}

/**
 * Mirrors the focus flag into fieldShown and clears inputActive when focus is lost, the same rule
 * M3uTvTextField applies in its onFocusChanged.
 */
private fun onM3uTvFocusChanged(
    fieldShown: MutableState<Boolean>,
    inputActive: MutableState<Boolean>,
    it: FocusState
) {
    fieldShown.value = it.isFocused
    if (!it.isFocused) inputActive.value = false
}

// IME action: ends text input, hides the keyboard, then runs the given action.
private fun KeyboardActionScope.onM3uTvImeAction(
    controller: SoftwareKeyboardController?,
    onAction: () -> Unit,
    inputActive: MutableState<Boolean>
) {
    // Order: input ends and the keyboard hides before onAction runs, so the action sees the field
    // already out of input mode.
    setM3uTvTextFieldActive(inputActive, false)
    controller?.hide()
    onAction()
}

/**
 * Reads a Boolean from a read-only State.
 */
private fun m3UScreenFlag(state: State<Boolean>): Boolean {
    return state.value
}

/**
 * Replaces the text held in the given String state.
 */
private fun setM3UScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the current value of a language state.
 */
private fun m3UScreenLanguage(state: State<DomAppLanguage>): DomAppLanguage {
    return state.value
}

/**
 * Replaces the text held in the given String state; same behaviour as setM3UScreenText.
 */
private fun setM3UScreenSecondText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads a Float from a read-only State.
 */
private fun m3UScreenFloat(state: State<Float>): Float {
    return state.value
}

/**
 * Replaces the text held in the given String state; same behaviour as the two other text setters.
 */
private fun setM3UScreenThirdText(state: MutableState<String>, value: String) {
    state.value = value
}
