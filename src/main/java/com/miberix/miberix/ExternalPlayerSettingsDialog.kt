/*
 * Shows a modal dialog where the user picks which player handles live, movie and series playback,
 * then hands the three choices to a suspending save callback. The candidate list is the internal
 * player followed by each distinct installed player, and any initial choice not in that list is
 * reset to the internal player. Each selection row cycles through that list with left, right,
 * enter or a click, and the dialog edits its own copy of the choices until validate is pressed.
 * While a save is running, the rows, both buttons and both dismiss paths are disabled; a failed
 * save re-enables them and shows an error line. Focus starts on the live row and moves down
 * through the rows to the two buttons through explicit focus requesters.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ExternalPlayerSettingsDialog(
    installedPlayers: List<DomInstalledExternalPlayer>,
    initialSelections: DomExternalPlayerSelections,
    onSave: suspend (DomExternalPlayerSelections) -> Boolean,
    onDismiss: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val scope = rememberCoroutineScope()
    val errorColor = Color(0xFFFF5A52)
    val dialogShape = rememberPremiumDialogShape()
    // Maps each installed player id to its label for display; if the list holds the same id twice,
    // associate keeps the later label.
    val labelsById = remember(installedPlayers) {
        installedPlayers.associate { it.playerId to it.applicationLabel }
    }
    // Ordered list that the rows cycle through: internal first, then installed players in their
    // given order with repeats dropped. For installed [VLC, JUST_PLAYER, VLC] this gives
    // [INTERNAL, VLC, JUST_PLAYER].
    val playerIds = remember(installedPlayers) {
        buildList {
            add(DomExternalPlayerId.INTERNAL)
            installedPlayers.forEach { player ->
                if (player.playerId !in this) add(player.playerId)
            }
        }
    }
    // Replaces any stored choice that is not in playerIds with INTERNAL, so each selection has a
    // real index when cycling starts.
    val safeInitial = remember(initialSelections, playerIds) {
        DomExternalPlayerSelections(
            live = initialSelections.live.takeIf { it in playerIds } ?: DomExternalPlayerId.INTERNAL,
            movie = initialSelections.movie.takeIf { it in playerIds } ?: DomExternalPlayerId.INTERNAL,
            series = initialSelections.series.takeIf { it in playerIds } ?: DomExternalPlayerId.INTERNAL
        )
    }
    // Working copy edited by the rows; keyed on safeInitial, so new initial selections or a
    // changed player list discard unsaved edits.
    var selections by remember(safeInitial) { mutableStateOf(safeInitial) }
    // True for the whole duration of onSave; drives the disabled state of rows and buttons and
    // blocks dismissal.
    var isSaving by remember { mutableStateOf(false) }
    // Set only after a save returned false; cleared by the next cycle or save attempt.
    var failedMessage by remember { mutableStateOf(false) }
    // One requester per focusable element; rows and buttons reference each other through these to
    // form the directional focus graph.
    val liveRequester = remember { FocusRequester() }
    val movieRequester = remember { FocusRequester() }
    val seriesRequester = remember { FocusRequester() }
    val cancelRequester = remember { FocusRequester() }
    val saveRequester = remember { FocusRequester() }

    // Display name for a choice: the installed app's own label when known, otherwise a fixed name,
    // and localized text for INTERNAL. The when is an expression over the enum with no else
    // branch, so a new player id will not compile until it gets a branch here.
    fun playerName(id: DomExternalPlayerId): String = when (id) {
        DomExternalPlayerId.INTERNAL -> domText(language, DomTextKey.EXTERNAL_PLAYER_INTERNAL)
        DomExternalPlayerId.VLC -> labelsById[id] ?: "VLC"
        DomExternalPlayerId.MX_PLAYER_PRO -> labelsById[id] ?: "MX Player Pro"
        DomExternalPlayerId.MX_PLAYER_FREE -> labelsById[id] ?: "MX Player"
        DomExternalPlayerId.JUST_PLAYER -> labelsById[id] ?: "Just Player"
        DomExternalPlayerId.NOVA_VIDEO_PLAYER -> labelsById[id] ?: "Nova Video Player"
    }

    // Moves one kind's choice by direction steps through playerIds with wrap-around, treating a
    // value not found by indexOf as index 0. Adding playerIds.size before the modulo keeps the
    // result non-negative, since Kotlin's % keeps the sign of the dividend: with three ids at
    // index 0, direction -1 gives (0 - 1 + 3) % 3 = 2, the last entry; at index 2, direction 1
    // gives (2 + 1 + 3) % 3 = 0.
    fun cycle(kind: DomPlaybackKind, direction: Int) {
        if (isSaving || playerIds.isEmpty()) return
        val current = playerIds.indexOf(selections.get(kind)).takeIf { it >= 0 } ?: 0
        val next = (current + direction + playerIds.size) % playerIds.size
        selections = selections.withSelection(kind, playerIds[next])
        // Any change of choice hides a previous failure message.
        failedMessage = false
    }

    // isSaving is set before launching so a second press during the suspend call returns early. On
    // success the dialog dismisses with isSaving still true, keeping controls disabled until it
    // leaves composition; on a false result the flag is reset so the user can try again.
    fun save() {
        if (isSaving) return
        isSaving = true
        failedMessage = false
        scope.launch {
            val saved = onSave(selections)
            if (saved) {
                onDismiss()
            } else {
                failedMessage = true
                isSaving = false
            }
        }
    }

    // Back is ignored while a save is in flight, matching the guard on onDismissRequest below.
    BackHandler {
        if (!isSaving) onDismiss()
    }

    // Focus the first row once the dialog is shown.
    LaunchedEffect(Unit) {
        // The short delay gives the dialog window time to compose and attach the live row's
        // requester; runCatching swallows the exception requestFocus throws if the requester is
        // still not attached.
        delay(100)
        liveRequester.runCatching { requestFocus() }
    }

    // Clicking outside never dismisses; usePlatformDefaultWidth is off so the fixed 560dp width
    // below is used instead of the platform dialog width.
    Dialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .width(560.dp)
                .premiumDialogSurface(dialogShape)
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = domText(language, DomTextKey.EXTERNAL_PLAYERS)
                        .uppercase(language.locale),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(10.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(10.dp))

                Text(
                    text = domText(language, DomTextKey.EXTERNAL_PLAYER_PRIVACY_WARNING),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )

                Spacer(Modifier.height(12.dp))

                // Up is Cancel so focus cannot leave the top row upward; down goes to the movie
                // row.
                ExternalPlayerSelectionRow(
                    label = domText(language, DomTextKey.EXTERNAL_PLAYER_LIVE),
                    value = playerName(selections.live),
                    enabled = !isSaving,
                    focusRequester = liveRequester,
                    upFocusRequester = FocusRequester.Cancel,
                    downFocusRequester = movieRequester,
                    onPrevious = { cycle(DomPlaybackKind.LIVE, -1) },
                    onNext = { cycle(DomPlaybackKind.LIVE, 1) }
                )

                Spacer(Modifier.height(8.dp))

                ExternalPlayerSelectionRow(
                    label = domText(language, DomTextKey.EXTERNAL_PLAYER_MOVIES),
                    value = playerName(selections.movie),
                    enabled = !isSaving,
                    focusRequester = movieRequester,
                    upFocusRequester = liveRequester,
                    downFocusRequester = seriesRequester,
                    onPrevious = { cycle(DomPlaybackKind.MOVIE, -1) },
                    onNext = { cycle(DomPlaybackKind.MOVIE, 1) }
                )

                Spacer(Modifier.height(8.dp))

                // Down from the last row lands on the cancel button.
                ExternalPlayerSelectionRow(
                    label = domText(language, DomTextKey.EXTERNAL_PLAYER_SERIES),
                    value = playerName(selections.series),
                    enabled = !isSaving,
                    focusRequester = seriesRequester,
                    upFocusRequester = movieRequester,
                    downFocusRequester = cancelRequester,
                    onPrevious = { cycle(DomPlaybackKind.SERIES, -1) },
                    onNext = { cycle(DomPlaybackKind.SERIES, 1) }
                )

                // With no installed apps only the internal player is selectable, so a note
                // explains why the rows offer nothing else.
                if (installedPlayers.isEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = domText(language, DomTextKey.EXTERNAL_PLAYER_NO_APPS),
                        color = Color.White.copy(alpha = 0.66f),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                if (failedMessage) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = domText(language, DomTextKey.EXTERNAL_PLAYER_SAVE_FAILED),
                        color = errorColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel calls onDismiss directly; it shares the enabled flag so it cannot
                    // close the dialog mid-save. Left is Cancel so focus stops at the row's left
                    // edge.
                    ExternalPlayerDialogButton(
                        text = domText(language, DomTextKey.CANCEL),
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving,
                        primary = false,
                        focusRequester = cancelRequester,
                        upFocusRequester = seriesRequester,
                        leftFocusRequester = FocusRequester.Cancel,
                        rightFocusRequester = saveRequester,
                        onClick = onDismiss
                    )

                    // The label switches to the wait text while saving; like cancel, up-focus goes
                    // to the series row, and right is Cancel at the right edge.
                    ExternalPlayerDialogButton(
                        text = domText(language, if (isSaving) DomTextKey.PLEASE_WAIT else DomTextKey.VALIDATE),
                        modifier = Modifier.weight(1f),
                        enabled = !isSaving,
                        primary = true,
                        focusRequester = saveRequester,
                        upFocusRequester = seriesRequester,
                        leftFocusRequester = cancelRequester,
                        rightFocusRequester = FocusRequester.Cancel,
                        onClick = ::save
                    )
                }
            }
        }
    }
}

@Composable
private fun ExternalPlayerSelectionRow(
    label: String,
    value: String,
    enabled: Boolean,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // Tracks focus for styling, since the row draws its own focus background, border and value
    // color.
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Shrinks slightly while pressed and grows slightly while focused; pressed wins when both
    // hold.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else if (focused) 1.012f else 1f,
        label = "externalPlayerRowScale"
    )

    // Clip precedes background and border so both follow the rounded shape; clickable gives touch
    // and click the same forward step as the right key.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .scale(scale)
            .focusRequester(focusRequester)
            .focusProperties {
                up = upFocusRequester
                down = downFocusRequester
            }
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyUp) return@onPreviewKeyEvent false
                // Only key-up events change the choice, so one press steps once while key-down
                // passes through unhandled. Left steps back; right, center and both enter keys
                // step forward. These key-ups are consumed even when the row is disabled, and
                // unmatched keys such as up and down return false so the focus properties above
                // handle them.
                when (event.key) {
                    Key.DirectionLeft -> {
                        if (enabled) onPrevious()
                        true
                    }
                    Key.DirectionRight,
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.NumPadEnter -> {
                        if (enabled) onNext()
                        true
                    }
                    else -> false
                }
            }
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (focused) premiumDialogViolet.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.05f)
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) premiumSettingsDialogFocus else Color.White.copy(alpha = 0.14f),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onNext
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )

        // The arrows hint that left and right cycle the value; the 1 to 1.35 weights give the
        // value about 57% of the row width, and long player names are cut with an ellipsis on one
        // line.
        Text(
            text = "‹  $value  ›",
            modifier = Modifier.weight(1.35f),
            color = if (focused) premiumSettingsDialogFocus else Color.White.copy(alpha = 0.88f),
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Focusable, clickable button used for cancel and validate; primary switches to the violet palette
 * and focus adds a stronger fill, the focus color and a 2dp border.
 */
@Composable
private fun ExternalPlayerDialogButton(
    text: String,
    modifier: Modifier,
    enabled: Boolean,
    primary: Boolean,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    leftFocusRequester: FocusRequester,
    rightFocusRequester: FocusRequester,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else if (focused) 1.03f else 1f,
        label = "externalPlayerButtonScale"
    )

    Box(
        modifier = modifier
            .height(44.dp)
            .scale(scale)
            .focusRequester(focusRequester)
            .focusProperties {
                up = upFocusRequester
                left = leftFocusRequester
                right = rightFocusRequester
                // Down is Cancel because the buttons are the bottom row of the dialog.
                down = FocusRequester.Cancel
            }
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(
                when {
                    // Four fill cases checked in order: focused primary, focused secondary, idle
                    // primary, idle secondary.
                    focused && primary -> premiumDialogViolet.copy(alpha = 0.30f)
                    focused -> Color.White.copy(alpha = 0.14f)
                    primary -> premiumDialogViolet.copy(alpha = 0.14f)
                    else -> Color.White.copy(alpha = 0.06f)
                }
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) premiumSettingsDialogFocus else Color.White.copy(alpha = 0.16f),
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = when {
                // Text color follows the same priority: the focus color first, then violet for the
                // primary button, otherwise white.
                focused -> premiumSettingsDialogFocus
                primary -> premiumDialogViolet
                else -> Color.White
            },
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
