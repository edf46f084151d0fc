/*
 * Shows a QR bitmap in a Compose Dialog that closes on Back, on a click outside, or from either of
 * its two buttons, all of which call onDismiss. Two focus requesters and two focus flags are
 * remembered together. The flags drive the button highlights, and the same four objects go to
 * ZoomQrCodeKeyHandler, which sees every key before the dialog's children do. Once the dialog
 * content is composed, its window gets a background blur on Android 12 and later, and the bottom
 * button receives the first focus.
 */
package com.miberix.miberix

import android.os.Build
import androidx.compose.foundation.Image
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.miberix.miberix.ui.theme.white

/**
 * The account QR shown large, over a blurred window, so a phone can scan it from across the room.
 * Focus moves only between the close button at the top and the action button at the bottom.
 */
@Composable
internal fun ZoomQrCode(
    qrBitmap: ImageBitmap,
    title: String,
    code: String?,
    onDismiss: () -> Unit,
) {
    // The requesters and flags are remembered once, so the key handler built below keeps pointing
    // at the same objects for as long as the composable stays in the composition.
    val closeFocusRequester = remember { FocusRequester() }
    val actionFocusRequester = remember { FocusRequester() }
    val closeFocused = remember { mutableStateOf(false) }
    val actionFocused = remember { mutableStateOf(false) }
    // Built once from the focus flags and requesters. It is called from onPreviewKeyEvent on the
    // dialog box, so it sees each key before either button does.
    val keyHandler = remember { ZoomQrCodeKeyHandler(actionFocused, closeFocusRequester, closeFocused, actionFocusRequester) }

    // usePlatformDefaultWidth = false lets the fixed 460 dp width below apply in place of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true, usePlatformDefaultWidth = false)
    ) {
        // Only inside the Dialog content is LocalView's parent the dialog window provider.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // Keyed on the window, so the blur is applied again if the dialog gets another window.
        // QrDialogWindowBlurResult supplies this effect's disposal result.
        DisposableEffect(dialogWindow) {
            // setBackgroundBlurRadius exists only from API 31 (S), so older devices get no blur.
            // runCatching keeps a throwing call from breaking the effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { dialogWindow?.setBackgroundBlurRadius(48) }
            }
            QrDialogWindowBlurResult(this, dialogWindow)
        }
        // Runs once per dialog composition and puts the first focus on the bottom action button
        // rather than on the close button.
        LaunchedEffect(Unit) { requestZoomQrCodeInitialFocus(actionFocusRequester) }

        Box(
            modifier = Modifier
                .width(460.dp)
                .premiumDialogSurface(rememberPremiumDialogShape())
                .onPreviewKeyEvent { keyHandler(it) }
                .padding(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 16.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The 40 dp padding on both sides keeps the centred title clear of the 34 dp
                    // close button at the end, while the text stays centred.
                    Text(
                        text = title,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 40.dp),
                        color = white,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // The close button. Its focus flag switches on the violet fill and the border,
                    // and a click or OK calls onDismiss, the same as the action button.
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
                Spacer(Modifier.height(14.dp))
                // A 340 dp square with 12 dp padding on every side leaves 340 − 2 × 12 = 316 dp
                // for the image, which sits on a white backing.
                Box(
                    modifier = Modifier
                        .size(340.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(12.dp)
                ) {
                    Image(
                        bitmap = qrBitmap,
                        contentDescription = title,
                        modifier = Modifier.size(316.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                // A null, empty or blank code shows neither the text line nor its spacer.
                if (!code.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = code,
                        color = white,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 4.sp,
                    )
                }
                Spacer(Modifier.height(14.dp))
                // This button's requester is the one the LaunchedEffect above focuses first.
                Box(
                    modifier = Modifier
                        .width(160.dp)
                        .height(42.dp)
                        .focusRequester(actionFocusRequester)
                        .onFocusChanged { actionFocused.value = it.isFocused }
                        .background(if (actionFocused.value) premiumDialogViolet.copy(alpha = 0.24f) else premiumDialogCard, RoundedCornerShape(17.dp))
                        .border(
                            if (actionFocused.value) 1.5.dp else 1.dp,
                            if (actionFocused.value) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.62f),
                            RoundedCornerShape(17.dp)
                        )
                        .clickable(onClick = onDismiss)
                        .focusable(),
                    contentAlignment = Alignment.Center,
                ) {
                    // domUiLabel receives "FERMER" as its second argument, next to the CLOSE key.
                    Text(
                        text = domUiLabel(DomTextKey.CLOSE, "FERMER"),
                        color = white,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                }
            }
        }
    }
}
