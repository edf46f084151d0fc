package com.miberix.miberix

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.miberix.miberix.ui.theme.white

/**
 * The activation help: what to do when activation fails and how to activate, with the app version.
 * Focus stays on its two buttons, the close button at the top and "got it" at the bottom.
 */
@Composable
internal fun HelpDialog(onDismiss: () -> Unit) {
    val closeFocusRequester = remember { FocusRequester() }
    val understoodFocusRequester = remember { FocusRequester() }
    val closeFocused = remember { mutableStateOf(false) }
    val keyHandler = remember { HelpDialogKeyHandler(closeFocusRequester, understoodFocusRequester, closeFocused) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        // Only inside the Dialog content is LocalView's parent the dialog window provider.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        DisposableEffect(dialogWindow) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { dialogWindow?.setBackgroundBlurRadius(48) }
            }
            HelpDialogWindowBlurResult(this, dialogWindow)
        }
        LaunchedEffect(Unit) { requestHelpDialogInitialFocus(understoodFocusRequester) }

        Box(
            modifier = Modifier
                .width(480.dp)
                .premiumDialogSurface(rememberPremiumDialogShape())
                .onPreviewKeyEvent { keyHandler(it) }
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 16.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = domText(DomTextKey.HELP_TITLE),
                        modifier = Modifier.align(Alignment.Center),
                        color = white,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(34.dp)
                            .focusRequester(closeFocusRequester)
                            .onFocusChanged { closeFocused.value = it.isFocused }
                            .background(if (closeFocused.value) premiumDialogViolet.copy(alpha = 0.32f) else Color.Transparent, CircleShape)
                            .border(if (closeFocused.value) 1.5.dp else 0.dp, if (closeFocused.value) premiumDialogFocusBorder else Color.Transparent, CircleShape)
                            .clickable(onClick = onDismiss)
                            .focusable(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("×", color = white, fontSize = 22.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(12.dp))
                HelpSection(domText(DomTextKey.ACTIVATION_PROBLEM_TITLE), domText(DomTextKey.ACTIVATION_PROBLEM_DESCRIPTION))
                HelpSection(domText(DomTextKey.HOW_TO_ACTIVATE_TITLE), domText(DomTextKey.HOW_TO_ACTIVATE_DESCRIPTION))
                Text(
                    text = "${domText(DomTextKey.APP_VERSION_LABEL)} : ${domDisplayedVersion()}",
                    color = white.copy(alpha = 0.52f),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(14.dp))
                var understoodFocused by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .width(160.dp)
                        .height(42.dp)
                        .focusRequester(understoodFocusRequester)
                        .onFocusChanged { understoodFocused = it.isFocused }
                        .background(if (understoodFocused) premiumDialogViolet.copy(alpha = 0.24f) else premiumDialogCard, RoundedCornerShape(17.dp))
                        .border(
                            if (understoodFocused) 1.5.dp else 1.dp,
                            if (understoodFocused) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.62f),
                            RoundedCornerShape(17.dp)
                        )
                        .clickable(onClick = onDismiss)
                        .focusable(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(domText(DomTextKey.UNDERSTOOD), color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            }
        }
    }
}

@Composable
private fun HelpSection(title: String, description: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .background(premiumDialogCard, RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Text(text = title, color = premiumDialogLightViolet, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(text = description, color = white.copy(alpha = 0.82f), fontSize = 13.sp, lineHeight = 19.sp)
    }
}
