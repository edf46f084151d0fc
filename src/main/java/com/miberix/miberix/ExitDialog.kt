package com.miberix.miberix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Asks before closing the app. No (focused first), Close and Back keep it open; Yes calls
 * onConfirmExit.
 */
@Composable
internal fun ExitDialog(
    onDismiss: () -> Unit,
    onConfirmExit: () -> Unit,
) {
    val language = LocalDomLanguageController.current.language
    val shape = rememberPremiumDialogShape()
    val currentFocusTarget = remember { mutableStateOf(ExitDialogFocusTarget.NONE) }
    val noFocusRequester = remember { FocusRequester() }
    val yesFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }

    // The short delay lets the dialog window attach its content before focus is requested.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { noFocusRequester.requestFocus() }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .width(380.dp)
                .premiumDialogSurface(shape)
                .onPreviewKeyEvent(NoFocusKeyHandler(currentFocusTarget, noFocusRequester))
                .padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                PremiumDialogButton(
                    text = domText(language, DomTextKey.CLOSE),
                    focused = currentFocusTarget.value == ExitDialogFocusTarget.CLOSE,
                    modifier = Modifier
                        .focusRequester(closeFocusRequester)
                        .exitDialogTarget(currentFocusTarget, ExitDialogFocusTarget.CLOSE),
                    onClick = onDismiss,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = domText(language, DomTextKey.EXIT_CONFIRMATION),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            PremiumDialogTitleDivider()
            Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                PremiumDialogButton(
                    text = domText(language, DomTextKey.NO_ACTION),
                    focused = currentFocusTarget.value == ExitDialogFocusTarget.NO,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(noFocusRequester)
                        .exitDialogTarget(currentFocusTarget, ExitDialogFocusTarget.NO)
                        .onPreviewKeyEvent(YesCloseKeyHandler(this, yesFocusRequester, closeFocusRequester)),
                    onClick = onDismiss,
                )
                PremiumDialogButton(
                    text = domText(language, DomTextKey.YES_ACTION),
                    focused = currentFocusTarget.value == ExitDialogFocusTarget.YES,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(yesFocusRequester)
                        .exitDialogTarget(currentFocusTarget, ExitDialogFocusTarget.YES)
                        .onPreviewKeyEvent(NoCloseKeyHandler(this, noFocusRequester, closeFocusRequester)),
                    onClick = onConfirmExit,
                )
            }
        }
    }
}

// A control that loses focus hands the target back to NONE unless another control took it.
private fun Modifier.exitDialogTarget(
    currentFocusTarget: MutableState<ExitDialogFocusTarget>,
    target: ExitDialogFocusTarget,
): Modifier = onFocusChanged { state ->
    if (state.isFocused) {
        currentFocusTarget.value = target
    } else if (currentFocusTarget.value == target) {
        currentFocusTarget.value = ExitDialogFocusTarget.NONE
    }
}
