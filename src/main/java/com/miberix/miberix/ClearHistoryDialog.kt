/*
 * Shows a modal confirmation dialog with a title, a message, an optional working or error line,
 * and a cancel/confirm pair of buttons. The caller owns all state: it passes isWorking and
 * errorMessage in, and reacts to onConfirm and onDismiss, while this code only renders them. While
 * isWorking is true, both buttons are disabled and dismiss requests are ignored; when it turns
 * false, focus returns to cancel. D-pad focus is kept on the two buttons, moving only left and
 * right between them, and ActionButton draws each one with a scale animation tied to its press and
 * focus state.
 */
package com.miberix.miberix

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
import androidx.compose.foundation.layout.wrapContentHeight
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.miberix.miberix.ui.theme.white
import kotlinx.coroutines.delay

@Composable
fun ClearHistoryDialog(
    title: String,
    message: String,
    cancelText: String,
    confirmText: String,
    workingText: String,
    errorMessage: String?,
    isWorking: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val dialogWidth = 400.dp
    val dialogShape = rememberPremiumDialogShape()
    val accentColor = Color(0xFFFF3B30)
    // Both requesters are remembered so they survive recomposition. Each button attaches one, and
    // the other button's focusProperties points at it to link left and right navigation.
    val cancelFocusRequester = remember { FocusRequester() }
    val confirmFocusRequester = remember { FocusRequester() }

    // Move focus to the cancel button once no work is running.
    LaunchedEffect(isWorking) {
        // The effect restarts whenever isWorking changes, so this runs on first show (false) and
        // again after a true-to-false change. The 100 ms delay gives the dialog window time to
        // attach the requester, and runCatching drops the failure if it is still not attached.
        if (!isWorking) {
            delay(100)
            runCatching { cancelFocusRequester.requestFocus() }
        }
    }

    // Back press still reaches onDismissRequest, but the guard ignores it while working, and
    // outside clicks never dismiss. Turning off usePlatformDefaultWidth lets the fixed 400 dp
    // width apply.
    Dialog(
        onDismissRequest = { if (!isWorking) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .width(dialogWidth)
                .wrapContentHeight()
                .premiumDialogSurface(dialogShape)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(14.dp))
                Text(
                    text = message,
                    color = white,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 24.sp,
                )
                // The working line wins over the error: an error shows only when not working and
                // not blank, so a stale error stays hidden while a new attempt runs.
                if (isWorking) {
                    Spacer(Modifier.height(18.dp))
                    Text(workingText, color = premiumDialogViolet, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                } else if (!errorMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(18.dp))
                    Text(errorMessage, color = accentColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, lineHeight = 19.sp)
                }
                Spacer(Modifier.height(18.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // FocusRequester.Cancel blocks moving focus in that direction. From cancel,
                    // only right leads anywhere (to confirm), and from confirm only left leads
                    // back, so the D-pad can never move focus out of the dialog.
                    ActionButton(cancelText, Modifier.weight(1f).focusRequester(cancelFocusRequester).focusProperties { up = FocusRequester.Cancel; down = FocusRequester.Cancel; left = FocusRequester.Cancel; right = confirmFocusRequester }, premiumDialogViolet, enabled = !isWorking, onDismiss)
                    ActionButton(confirmText, Modifier.weight(1f).focusRequester(confirmFocusRequester).focusProperties { up = FocusRequester.Cancel; down = FocusRequester.Cancel; left = cancelFocusRequester; right = FocusRequester.Cancel }, accentColor, enabled = !isWorking, onConfirm)
                }
            }
        }
    }
}

/**
 * Renders one dialog button. Its look comes from local focus state and the press state of its own
 * interaction source, and enabled is passed to clickable.
 */
@Composable
private fun ActionButton(text: String, modifier: Modifier = Modifier, colorTheme: Color, enabled: Boolean, onClick: () -> Unit) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Pressing wins over focus: pressed gives 0.95 even when focused, focused but not pressed
    // gives 1.05, and otherwise 1.0. Each change animates rather than jumping.
    val scale by animateFloatAsState(targetValue = if (isPressed) 0.95f else (if (isFocused) 1.05f else 1.0f), label = "btnScale")

    // scale comes before background and border, so the whole drawn button grows or shrinks.
    // onFocusChanged sits ahead of clickable, which is the focus target, so it sees that target's
    // focus. clip sits just before clickable, so the press indication stays inside the rounded
    // shape. With enabled false, clickable also cannot take focus, which is why focus is requested
    // again after work ends.
    Box(
        modifier = modifier.height(44.dp).scale(scale).onFocusChanged { isFocused = it.isFocused }
            .background(if (isFocused) colorTheme.copy(alpha = 0.24f) else premiumDialogCard, RoundedCornerShape(10.dp))
            .border(if (isFocused) 2.dp else 1.dp, if (isFocused) premiumSettingsDialogFocus else colorTheme.copy(alpha = 0.42f), RoundedCornerShape(10.dp))
            .clip(RoundedCornerShape(10.dp)).clickable(interactionSource = interactionSource, indication = LocalIndication.current, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
