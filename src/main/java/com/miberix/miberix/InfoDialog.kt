/*
 * Builds the information dialog: app details, the connected playlist's type and expiration, and
 * the current date and time. InfoDialog reads the playlist and activation state and first fills
 * playlist details from PlaylistInfoManager.peekInfo. It then replaces them with the result of
 * loadInfo and lays out two section cards above a footer. ConfigureInfoDialogWindow makes the
 * dialog's window transparent and dimmed, and on API 31+ blurred. Two close buttons share
 * onDismiss and hand D-pad focus to each other through FocusRequesters, and focus starts on the
 * bottom one.
 */
package com.miberix.miberix

import android.os.Build
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.miberix.miberix.ui.theme.white
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Dialog palette: InfoPurpleBright colors the section titles and the focused glow of the top close
 * button, and InfoCard is the section-card background.
 */
private val InfoPurple = Color(0xFF8B5CF6)
private val InfoPurpleBright = Color(0xFFB63CFF)
private val InfoPanel = Color(0xFF10101C)
private val InfoCard = Color(0xFF181725)

/**
 * The caller controls visibility: onDismiss is called on back press and by either close button,
 * and a tap outside the panel does nothing. A null connectedPlaylist shows placeholder values
 * throughout the playlist card.
 */
@Composable
fun InfoDialog(
    onDismiss: () -> Unit,
    connectedPlaylist: Playlist?,
    activationState: ActivationUiState
) {
    val context = LocalContext.current
    val language = LocalDomLanguageController.current.language
    val dialogShape = rememberPremiumDialogShape()

    val closeFocusRequester = remember { FocusRequester() }
    val mainFocusRequester = remember { FocusRequester() }

    // Date formatted as dd/MM/yyyy
    val currentDate = remember(language) { SimpleDateFormat("dd/MM/yyyy", language.locale).format(Date()) }
    val currentTime = rememberDomCurrentTimeText()
    // Read once, so a release of "14" renders as "Android 14" in the application card.
    val osVersion = remember { Build.VERSION.RELEASE }

    // A playlist with a non-empty username is labelled Xtream, any other playlist M3U, and no
    // playlist gives "--".
    val playlistType = when {
        connectedPlaylist == null -> "--"
        connectedPlaylist.username.isNotEmpty() -> "Xtream"
        else -> "M3U"
    }
    val playlistName = connectedPlaylist?.name ?: domUiLabel(DomTextKey.NONE_VALUE, "Aucune")
    val userEntitlement = activationState.entitlement
    // Keyed on the three entitlement fields the label depends on, so activationExpirationLabel
    // runs again only when one of them changes.
    val userType = remember(userEntitlement.expiresAt, userEntitlement.type, userEntitlement.active) {
        activationExpirationLabel(userEntitlement)
    }

    // Keyed on connectedPlaylist, so switching playlists resets the state to the new playlist's
    // peeked value rather than showing the previous playlist's details while the load runs.
    var playlistInfo by remember(connectedPlaylist) {
        mutableStateOf(PlaylistInfoManager.peekInfo(context, connectedPlaylist))
    }

    // Restarts whenever connectedPlaylist changes, and Compose cancels the previous effect. The
    // loaded info overwrites the peeked value, and a null playlist is passed through unchanged.
    LaunchedEffect(connectedPlaylist) {
        playlistInfo = PlaylistInfoManager.loadInfo(context, connectedPlaylist)
    }

    // Puts initial focus on the bottom close button. runCatching absorbs the exception
    // requestFocus throws if the requester is not attached yet, and in that case focus is left to
    // the system.
    LaunchedEffect(Unit) {
        runCatching { mainFocusRequester.requestFocus() }
    }

    // Back is handled both here and by dismissOnBackPress, and either path ends in onDismiss.
    BackHandler(onBack = onDismiss)

    // usePlatformDefaultWidth = false lets the fixed 390dp panel width apply instead of the
    // platform dialog width. With dismissOnClickOutside = false, only back and the close buttons
    // dismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // Called inside the dialog content so that LocalView belongs to the dialog's own window,
        // not the activity's.
        ConfigureInfoDialogWindow()
        // The 8dp offset shifts the panel slightly below the window centre.
        Box(
            modifier = Modifier
                .offset(y = 8.dp)
                .width(390.dp)
                .wrapContentHeight()
                .premiumDialogSurface(dialogShape)
                .padding(start = 15.dp, top = 18.dp, end = 15.dp, bottom = 13.dp)
        ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The 38dp horizontal padding keeps the centred title clear of the 34dp close
                    // button aligned at the end of the same Box.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = domUiLabel(DomTextKey.INFORMATION, "INFORMATIONS"),
                            color = white,
                            fontSize = 21.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 1.sp,
                            maxLines = 1,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .padding(horizontal = 38.dp)
                        )
                        InfoCloseButton(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .focusRequester(closeFocusRequester)
                                // D-pad down moves focus to the bottom close button
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                                        mainFocusRequester.requestFocus()
                                        true
                                    } else {
                                        false
                                    }
                                },
                            onClick = onDismiss
                        )
                    }

                    Spacer(modifier = Modifier.height(10.dp))

                    PremiumDialogTitleDivider()

                    Spacer(modifier = Modifier.height(12.dp))

                    // Both cards get equal width through weight(1f) with a 14dp gap, and each card
                    // enforces its own 126dp minimum height.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        InfoSectionCard(
                            title = domCommonText(DomCommonTextKey.APPLICATION),
                            modifier = Modifier
                                .weight(1f)
                        ) {
                            // An empty label makes InfoLine print only the bold value, with no
                            // "label : " prefix.
                            InfoLine("", "DF PLAYER PRO")
                            InfoLine("", domDisplayedVersion())
                            InfoLine(domCommonText(DomCommonTextKey.SYSTEM), "Android $osVersion")
                            // Expiration uses a label-above-value layout so a long localized label
                            // and its value each get a full line.
                            InfoExpirationLine(
                                domText(language, DomTextKey.EXPIRATION_DATE),
                                domDeferredUiText(userType),
                            )
                        }

                        InfoSectionCard(
                            title = domUiLabel(DomTextKey.PLAYLIST_LABEL, "LISTE"),
                            modifier = Modifier
                                .weight(1f)
                        ) {
                            InfoLine(domCommonText(DomCommonTextKey.NAME), playlistName)
                            InfoLine(domCommonText(DomCommonTextKey.TYPE), playlistType)
                            // With no playlist the date shows the none label and the time shows
                            // "--". Otherwise the raw string is split at its last space, so "A B
                            // C" gives the date part "A B" and the time "C".
                            val (eDate, eTime) = if (connectedPlaylist == null) {
                                Pair(domUiLabel(DomTextKey.NONE_VALUE, "Aucune"), "--")
                            } else {
                                splitExpirationDateTime(playlistInfo.expirationDateTime)
                            }
                            InfoExpirationLine(
                                domText(language, DomTextKey.PLAYLIST_EXPIRATION),
                                domDeferredUiText(eDate),
                            )
                            InfoLine(domCommonText(DomCommonTextKey.TIME), eTime)
                            // Days remaining is shown only when a playlist is connected, and "--"
                            // is shown otherwise.
                            InfoLine(
                                domUiLabel(DomTextKey.DAYS_REMAINING, "Jours restants"),
                                if (connectedPlaylist != null) playlistInfo.daysRemaining.toString() else "--",
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    InfoSeparator()

                    Spacer(modifier = Modifier.height(11.dp))

                    // Footer combining the localized date and time labels with the date captured
                    // above and the time text from rememberDomCurrentTimeText.
                    Text(
                        text = "${domCommonText(DomCommonTextKey.DATE)} : $currentDate   |   ${domCommonText(DomCommonTextKey.TIME)} : $currentTime",
                        color = white.copy(alpha = 0.64f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )

                    Spacer(modifier = Modifier.height(3.dp))

                    Text(
                        text = "DF PLAYER PRO © 2026 - ${domUiLabel(DomTextKey.ALL_RIGHTS_RESERVED, "Tous droits réservés")}",
                        color = white.copy(alpha = 0.42f),
                        fontSize = 11.sp,
                        maxLines = 1,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // Bottom close button. It receives the initial focus from the LaunchedEffect
                    // above, and D-pad up sends focus back to the top button.
                    InfoCloseActionButton(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .focusRequester(mainFocusRequester)
                            // D-pad up moves focus to the top close button
                            .onPreviewKeyEvent { event ->
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
                                    closeFocusRequester.requestFocus()
                                    true
                                } else {
                                    false
                                }
                            },
                        onClick = onDismiss
                    )
                }
        }
    }
}

/**
 * Finds the platform Window behind the Compose dialog through the DialogWindowProvider parent of
 * the current view. If none is found, window is null and every call below is a no-op. A
 * transparent background lets the rounded panel shape show, and FLAG_DIM_BEHIND with 0.18 lightly
 * darkens the screen behind. The effect is keyed on window, so it is reapplied if the window
 * instance changes.
 */
@Composable
private fun ConfigureInfoDialogWindow() {
    val view = LocalView.current
    val window = (view.parent as? DialogWindowProvider)?.window
    DisposableEffect(window) {
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setDimAmount(0.18f)
        if (Build.VERSION.SDK_INT >= 31) {
            // Requests a 54px background blur on API 31+. runCatching keeps an exception from this
            // call from breaking the dialog.
            runCatching { window?.setBackgroundBlurRadius(54) }
        }
        onDispose {
            if (Build.VERSION.SDK_INT >= 31) {
                // Clears the blur when the effect leaves composition, so a reused window does not
                // stay blurred.
                window?.setBackgroundBlurRadius(0)
            }
        }
    }
}

/**
 * Draws a 40dp rounded square with a radial purple gradient, a faint white border and a bold "i"
 * centred on it.
 */
@Composable
private fun InfoBadge() {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(
                Brush.radialGradient(
                    listOf(
                        InfoPurpleBright,
                        Color(0xFF6D28D9)
                    )
                ),
                RoundedCornerShape(12.dp)
            )
            .border(1.dp, white.copy(alpha = 0.22f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "i",
            color = white,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Turns a raw expiration string into a date and time pair. Blank input gives ("--", "--"), and the
 * two loading or unavailable messages pass through with "--" as the time. Any other value is split
 * at its last space, so "X Y Z" becomes ("X Y", "Z"). A value with no inner space, such as "XYZ",
 * becomes ("XYZ", "--").
 */
private fun splitExpirationDateTime(expirationRaw: String): Pair<String, String> {
    val value = expirationRaw.trim()
    if (value.isEmpty()) return Pair("--", "--")
    if (value in setOf("Chargement...", "Non disponible")) return Pair(value, "--")

    val splitIndex = value.lastIndexOf(' ')
    // After trim there is no leading or trailing space, so these bounds only exclude the no-space
    // result of -1. The trim is what keeps both halves non-empty.
    if (splitIndex > 0 && splitIndex < value.length - 1) {
        return Pair(
            value.substring(0, splitIndex),
            value.substring(splitIndex + 1)
        )
    }
    return Pair(value, "--")
}

/**
 * Card that puts a bright-purple single-line title above caller content, with an 8dp gap. The
 * caller's modifier is applied first, so weight and focus modifiers come before the minimum
 * height, background, border and padding. The content runs in ColumnScope so callers can use
 * column-specific modifiers.
 */
@Composable
private fun InfoSectionCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Box(
        modifier = modifier
            .heightIn(min = 126.dp)
            .background(InfoCard.copy(alpha = 0.96f), RoundedCornerShape(14.dp))
            .border(
                1.dp,
                Color(0xFF4D485D).copy(alpha = 0.78f),
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 12.dp, vertical = 9.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                color = InfoPurpleBright,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * Two stacked single-line texts: a dim 11sp label over a bold 13sp value. Each truncates with an
 * ellipsis, so long translations cut off instead of wrapping.
 */
@Composable
private fun InfoExpirationLine(label: String, value: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = white.copy(alpha = 0.58f),
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value,
            color = white,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Renders one label and value line as a single annotated Text. The dim "label : " prefix appears
 * only for a non-empty label, and the value is bold white. The whole line is capped at one line
 * with an ellipsis, so a long value is cut at its end.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Text(
        text = buildAnnotatedString {
            if (label.isNotEmpty()) {
                withStyle(SpanStyle(color = white.copy(alpha = 0.58f))) {
                    append("$label : ")
                }
            }
            withStyle(SpanStyle(color = white, fontWeight = FontWeight.Bold)) {
                append(value)
            }
        },
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 5.dp)
    )
}

/**
 * One-pixel-tall faint white rule that separates the cards from the footer.
 */
@Composable
private fun InfoSeparator() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(white.copy(alpha = 0.08f))
    )
}

/**
 * Round X button for the header. Focus is tracked via onFocusChanged, and the scale animates over
 * 140ms to 0.94 while pressed, 1.08 while focused, and 1 otherwise. Pressed wins over focused
 * because it is checked first. indication = null removes the ripple, so the scale change and focus
 * glow are the only feedback. The caller's modifier comes first, so its focusRequester and key
 * handler attach to this button's focus target.
 */
@Composable
private fun InfoCloseButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.94f else if (isFocused) 1.08f else 1f,
        animationSpec = tween(140),
        label = "infoCloseScale"
    )

    Box(
        modifier = modifier
            .size(34.dp)
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                brush = if (isFocused) {
                    Brush.radialGradient(
                        listOf(
                            InfoPurpleBright.copy(alpha = 0.44f),
                            InfoPurple.copy(alpha = 0.24f)
                        )
                    )
                } else {
                    SolidColor(Color.Transparent)
                },
                shape = CircleShape
            )
            .border(
                width = if (isFocused) 1.5.dp else 0.dp,
                color = if (isFocused) premiumDialogFocusBorder else Color.Transparent,
                shape = CircleShape
            )
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        InfoCloseIcon(
            color = if (isFocused) white else Color(0xFFAAA7B8),
            modifier = Modifier.size(18.dp)
        )
    }
}

/**
 * Pill-shaped bottom close button with an X icon and the CLOSE label. It follows the same focus
 * and press pattern as InfoCloseButton, with gentler scales of 0.96 pressed and 1.025 focused over
 * 150ms.
 */
@Composable
private fun InfoCloseActionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else if (isFocused) 1.025f else 1f,
        animationSpec = tween(150),
        label = "infoActionScale"
    )

    Box(
        modifier = modifier
            .width(150.dp)
            .height(42.dp)
            .scale(scale)
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                brush = if (isFocused) {
                    Brush.horizontalGradient(
                        listOf(
                            premiumDialogViolet.copy(alpha = 0.24f),
                            Color(0xEF0B0818),
                            premiumDialogViolet.copy(alpha = 0.18f)
                        )
                    )
                } else {
                    Brush.verticalGradient(
                        listOf(Color(0xEE171126), Color(0xF0070611))
                    )
                },
                shape = RoundedCornerShape(17.dp)
            )
            .border(
                width = if (isFocused) 1.5.dp else 1.dp,
                color = if (isFocused) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.62f),
                shape = RoundedCornerShape(17.dp)
            )
            .clip(RoundedCornerShape(17.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            InfoCloseIcon(
                color = if (isFocused) white else white.copy(alpha = 0.72f),
                modifier = Modifier.size(15.dp)
            )
            Spacer(modifier = Modifier.width(9.dp))
            Text(
                text = domUiLabel(DomTextKey.CLOSE, "FERMER"),
                color = if (isFocused) white else white.copy(alpha = 0.82f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        }
    }
}

/**
 * Draws an X as two round-capped diagonals. The stroke width is 12% and the inset 20% of the
 * smaller side, so an 18dp icon gets a stroke of about 2.16dp and lines running from 3.6dp to
 * 14.4dp on each axis.
 */
@Composable
private fun InfoCloseIcon(modifier: Modifier = Modifier, color: Color) {
    Canvas(modifier = modifier) {
        val stroke = size.minDimension * 0.12f
        val inset = size.minDimension * 0.2f
        drawLine(
            color = color,
            start = Offset(inset, inset),
            end = Offset(size.width - inset, size.height - inset),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = color,
            start = Offset(size.width - inset, inset),
            end = Offset(inset, size.height - inset),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}
