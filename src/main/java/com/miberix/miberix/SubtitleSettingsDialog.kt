/*
 * Shows a modal dialog for editing subtitle style with a remote or keyboard. It has five option
 * rows that cycle enum values, a reset row, and Cancel and Validate buttons. Every edit changes
 * only a local copy, workingSettings, which starts from initialSettings. Nothing leaves the dialog
 * until Validate passes that copy to onSave, which returns whether the save worked. Focus moves
 * through eight FocusRequesters indexed 0 to 7, and each element names its own neighbours by
 * index, so the list order and the indices passed around must stay in step.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Callers should return true from onSave only once the settings are stored, because the dialog
 * then calls onDismiss itself. The system back, the Cancel button and a Back key on an option row
 * all reach onDismiss without saving, so leaving by any of these drops the working copy.
 */
@Composable
fun SubtitleSettingsDialog(
    initialSettings: DomSubtitleStyleSettings,
    onSave: (DomSubtitleStyleSettings) -> Boolean,
    onDismiss: () -> Unit
) {
    val lc = LocalDomLanguageController.current
    val language = lc.language
    val dialogShape = rememberPremiumDialogShape()
    // Both states are keyed on initialSettings, so when the caller passes a different settings
    // object the working copy and the error flag reset and unsaved edits are lost.
    var workingSettings by remember(initialSettings) { mutableStateOf(initialSettings) }
    var saveFailed by remember(initialSettings) { mutableStateOf(false) }
    // The count matches the focusable elements: option rows 0 to 4, reset at 5, Cancel at 6 and
    // Validate at 7. Adding a row means raising this count and shifting every later index used
    // below.
    val fieldCount = 8
    val focusRequesters = remember { List(fieldCount) { FocusRequester() } }

    BackHandler(onBack = onDismiss)

    // The short delay gives the dialog window time to attach its content before the first row asks
    // for focus. runCatching swallows the exception that requestFocus throws if the requester is
    // not yet attached to a node.
    LaunchedEffect(initialSettings) {
        delay(100)
        runCatching { focusRequesters[0].requestFocus() }
    }

    // Clicking outside does not dismiss, so a stray tap cannot throw away edits. Turning off the
    // platform default width lets the fixed 500.dp width below apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .width(500.dp)
                .premiumDialogSurface(dialogShape)
                .padding(horizontal = 16.dp, vertical = 15.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = domText(language, DomTextKey.SUBTITLE_SETTINGS).uppercase(language.locale),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.5.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(12.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(10.dp))

                // On each option row, Left steps to the previous enum entry and Right, Center or
                // Enter steps to the next, wrapping at both ends. Every step also clears
                // saveFailed, so an old error disappears as soon as the user edits. Row 0 has no
                // up neighbour, so Up is cancelled there and focus stays put.
                SubtitleOptionRow(label = domText(language, DomTextKey.SUBTITLE_TEXT_SIZE_LABEL), value = domText(language, workingSettings.textSize.labelKey), focusRequester = focusRequesters[0], upFocusRequester = null, downFocusRequester = focusRequesters[1], onPrevious = { workingSettings = workingSettings.copy(textSize = previousEnumValue(workingSettings.textSize, DomSubtitleTextSize.entries.toTypedArray())); saveFailed = false }, onNext = { workingSettings = workingSettings.copy(textSize = nextEnumValue(workingSettings.textSize, DomSubtitleTextSize.entries.toTypedArray())); saveFailed = false }, onDismiss = onDismiss)
                SubtitleOptionRow(label = domText(language, DomTextKey.SUBTITLE_TEXT_COLOR_LABEL), value = domText(language, workingSettings.textColor.labelKey), focusRequester = focusRequesters[1], upFocusRequester = focusRequesters[0], downFocusRequester = focusRequesters[2], onPrevious = { workingSettings = workingSettings.copy(textColor = previousEnumValue(workingSettings.textColor, DomSubtitleTextColor.entries.toTypedArray())); saveFailed = false }, onNext = { workingSettings = workingSettings.copy(textColor = nextEnumValue(workingSettings.textColor, DomSubtitleTextColor.entries.toTypedArray())); saveFailed = false }, onDismiss = onDismiss)
                SubtitleOptionRow(label = domText(language, DomTextKey.SUBTITLE_BACKGROUND_LABEL), value = domText(language, workingSettings.background.labelKey), focusRequester = focusRequesters[2], upFocusRequester = focusRequesters[1], downFocusRequester = focusRequesters[3], onPrevious = { workingSettings = workingSettings.copy(background = previousEnumValue(workingSettings.background, DomSubtitleBackground.entries.toTypedArray())); saveFailed = false }, onNext = { workingSettings = workingSettings.copy(background = nextEnumValue(workingSettings.background, DomSubtitleBackground.entries.toTypedArray())); saveFailed = false }, onDismiss = onDismiss)
                SubtitleOptionRow(label = domText(language, DomTextKey.SUBTITLE_EDGE_LABEL), value = domText(language, workingSettings.edge.labelKey), focusRequester = focusRequesters[3], upFocusRequester = focusRequesters[2], downFocusRequester = focusRequesters[4], onPrevious = { workingSettings = workingSettings.copy(edge = previousEnumValue(workingSettings.edge, DomSubtitleEdge.entries.toTypedArray())); saveFailed = false }, onNext = { workingSettings = workingSettings.copy(edge = nextEnumValue(workingSettings.edge, DomSubtitleEdge.entries.toTypedArray())); saveFailed = false }, onDismiss = onDismiss)
                SubtitleOptionRow(label = domText(language, DomTextKey.SUBTITLE_POSITION_LABEL), value = domText(language, workingSettings.position.labelKey), focusRequester = focusRequesters[4], upFocusRequester = focusRequesters[3], downFocusRequester = focusRequesters[5], onPrevious = { workingSettings = workingSettings.copy(position = previousEnumValue(workingSettings.position, DomSubtitlePosition.entries.toTypedArray())); saveFailed = false }, onNext = { workingSettings = workingSettings.copy(position = nextEnumValue(workingSettings.position, DomSubtitlePosition.entries.toTypedArray())); saveFailed = false }, onDismiss = onDismiss)

                Spacer(Modifier.height(10.dp))
                // Reset swaps in a default-constructed DomSubtitleStyleSettings as the working
                // copy. Nothing is saved until Validate is pressed.
                SubtitleResetRow(text = domText(language, DomTextKey.RESET), focusRequester = focusRequesters[5], upFocusRequester = focusRequesters[4], downFocusRequester = focusRequesters[6], onClick = { workingSettings = DomSubtitleStyleSettings(); saveFailed = false })
                // The error line appears only after onSave has returned false. Any edit or reset
                // hides it again.
                if (saveFailed) { Spacer(Modifier.height(10.dp)); Text(domText(language, DomTextKey.SUBTITLE_SETTINGS_SAVE_FAILED), color = Color(0xFFFF5A52), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
                Spacer(Modifier.height(12.dp))
                // Both buttons point Up to the reset row at index 5, and Left and Right move only
                // between the two buttons.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    SubtitleDialogButton(text = domText(language, DomTextKey.CANCEL), modifier = Modifier.weight(1f), focusRequester = focusRequesters[6], upFocusRequester = focusRequesters[5], leftFocusRequester = null, rightFocusRequester = focusRequesters[7], isPrimary = false, onClick = onDismiss)
                    // If onSave returns true, the dialog closes. If it returns false, saveFailed
                    // is set and the dialog stays open with the edits intact, so the user can
                    // retry.
                    SubtitleDialogButton(text = domText(language, DomTextKey.VALIDATE), modifier = Modifier.weight(1f), focusRequester = focusRequesters[7], upFocusRequester = focusRequesters[5], leftFocusRequester = focusRequesters[6], rightFocusRequester = null, isPrimary = true, onClick = { if (onSave(workingSettings)) onDismiss() else saveFailed = true })
                }
            }
        }
    }
}

/**
 * Renders one label/value row and owns its own key handling. Left and Right change the value
 * instead of moving focus, and Up and Down follow the neighbours passed in.
 */
@Composable
private fun SubtitleOptionRow(
    label: String,
    value: String,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onDismiss: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }

    val interactionSource = remember { MutableInteractionSource() }
    val rowIsPressed by interactionSource.collectIsPressedAsState()

    // Being pressed wins over being focused. The row scales to 0.98 while pressed, 1.015 while
    // focused only, and 1 otherwise.
    val scale by animateFloatAsState(
        targetValue = if (rowIsPressed) 0.98f else if (isFocused) 1.015f else 1f,
        label = "subtitleOptionScale"
    )

    // The order of modifiers matters. scale comes before background and border, so the whole
    // framed row grows. clip comes before clickable, so the ripple stays inside the rounded
    // corners. The final padding is inner spacing around the text.
    val rowModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 3.dp)
        .scale(scale)
        .focusRequester(focusRequester)
        .focusProperties {
            // A null neighbour becomes Cancel, so at the ends of the list the focus move is
            // dropped instead of searching for some other target.
            up = upFocusRequester ?: FocusRequester.Cancel
            down = downFocusRequester ?: FocusRequester.Cancel
            // Empêche les touches gauche/droite de déclencher la navigation
            // focus entre éléments — elles sont gérées manuellement via onPreviewKeyEvent.
            left = FocusRequester.Cancel
            right = FocusRequester.Cancel
        }
        .onFocusChanged { isFocused = it.isFocused }
        .onPreviewKeyEvent { event ->
            when (event.key) {
                // Action déclenchée uniquement sur KeyUp ; l'événement est consommé dans tous les cas.
                Key.DirectionLeft -> { if (event.type == KeyEventType.KeyUp) onPrevious(); true }
                // Key events are consumed in the preview pass on both KeyDown and KeyUp, so the
                // focus system and clickable never see them. The action runs only on KeyUp, so one
                // press makes one step. Because Enter and Center are consumed here, they lead to
                // onNext directly, while a touch tap still reaches clickable, which also calls
                // onNext.
                Key.DirectionRight, Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> { if (event.type == KeyEventType.KeyUp) onNext(); true }
                // Back is consumed here on both event types and closes the dialog on KeyUp without
                // saving.
                Key.Back -> { if (event.type == KeyEventType.KeyUp) onDismiss(); true }
                else -> false
            }
        }
        .background(
            color = if (isFocused) premiumDialogViolet.copy(alpha = 0.14f) else Color(0xFF12182D),
            shape = RoundedCornerShape(10.dp)
        )
        .border(
            width = if (isFocused) 2.dp else 1.dp,
            color = if (isFocused) premiumSettingsDialogFocus else Color.White.copy(alpha = 0.12f),
            shape = RoundedCornerShape(10.dp)
        )
        .clip(RoundedCornerShape(10.dp))
        .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onNext)
        .padding(horizontal = 16.dp, vertical = 11.dp)

    Box(modifier = rowModifier) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(text = label, modifier = Modifier.weight(1f), color = Color.White.copy(alpha = 0.88f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(text = "‹", color = premiumDialogViolet.copy(alpha = if (isFocused) 1f else 0.5f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(text = value, modifier = Modifier.width(145.dp), color = if (isFocused) premiumSettingsDialogFocus else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(text = "›", color = premiumDialogViolet.copy(alpha = if (isFocused) 1f else 0.5f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Unlike the option rows, this row does not intercept keys. Enter and Center activation come from
 * the default handling of clickable, and Left and Right fall back to normal focus search.
 */
@Composable
private fun SubtitleResetRow(
    text: String,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    // The default interaction source is used here, so this row has no press or focus scale
    // animation, only colour and border changes.
    val modifier = Modifier
        .fillMaxWidth()
        .focusRequester(focusRequester)
        .focusProperties { up = upFocusRequester; down = downFocusRequester }
        .onFocusChanged { isFocused = it.isFocused }
        .background(color = if (isFocused) Color(0xFFFF5A52).copy(alpha = 0.16f) else Color.Transparent, shape = RoundedCornerShape(10.dp))
        .border(width = if (isFocused) 2.dp else 1.dp, color = if (isFocused) premiumSettingsDialogFocus else Color(0xFFFF5A52).copy(alpha = 0.35f), shape = RoundedCornerShape(10.dp))
        .clip(RoundedCornerShape(10.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 10.dp)

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(text = text, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
    }
}

/**
 * Up always goes to the reset row. Left and Right are set only when a neighbour is given, and
 * otherwise the default focus search applies.
 */
@Composable
private fun SubtitleDialogButton(
    text: String,
    modifier: Modifier,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    leftFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    isPrimary: Boolean,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }

    val interactionSource = remember { MutableInteractionSource() }
    val buttonIsPressed by interactionSource.collectIsPressedAsState()

    // The scale works like the option row, but stronger: 0.96 while pressed, 1.04 while focused,
    // and 1 otherwise.
    val scale by animateFloatAsState(
        targetValue = if (buttonIsPressed) 0.96f else if (isFocused) 1.04f else 1f,
        label = "subtitleButtonScale"
    )

    val buttonModifier = modifier
        .height(42.dp)
        .scale(scale)
        .focusRequester(focusRequester)
        .focusProperties {
            up = upFocusRequester
            if (leftFocusRequester != null) left = leftFocusRequester
            if (rightFocusRequester != null) right = rightFocusRequester
        }
        .onFocusChanged { isFocused = it.isFocused }
        .background(color = if (isFocused) premiumDialogViolet.copy(alpha = 0.22f) else Color(0xFF151B33), shape = RoundedCornerShape(10.dp))
        .border(width = if (isFocused) 2.dp else 1.dp, color = if (isFocused) premiumSettingsDialogFocus else if (isPrimary) premiumDialogViolet.copy(alpha = 0.55f) else premiumDialogViolet.copy(alpha = 0.30f), shape = RoundedCornerShape(10.dp))
        .clip(RoundedCornerShape(10.dp))
        .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)

    Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
        Text(text = text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
    }
}

/**
 * Returns the entry after current, wrapping from last to first. For example, with three entries,
 * index 2 gives (2 + 1) % 3 = 0. If current is missing, indexOf returns -1, which is coerced to 0,
 * so the result is values[1]. values must be non-empty, because the modulo divides by its size.
 */
private inline fun <reified T : Enum<T>> nextEnumValue(current: T, values: Array<T>): T {
    val index = values.indexOf(current).coerceAtLeast(0)
    return values[(index + 1) % values.size]
}

/**
 * Size is added before the modulo because Kotlin's % keeps the sign of the dividend. For example,
 * with three entries, index 0 gives (0 - 1 + 3) % 3 = 2, which wraps to the last entry. A missing
 * current is treated as index 0, so it also yields the last entry.
 */
private inline fun <reified T : Enum<T>> previousEnumValue(current: T, values: Array<T>): T {
    val index = values.indexOf(current).coerceAtLeast(0)
    return values[(index - 1 + values.size) % values.size]
}
