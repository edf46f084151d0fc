/*
 * Draws the device activation flow. The main screen shows the link code, its QR, the status and a
 * footer, and a timed success screen replaces it when the state asks for a celebration.
 * ActivationScreen checks showCelebration before anything else, so the rest of its state is not
 * kept while the celebration runs. rememberActivationQrBitmap turns the QR URL into a bitmap once
 * per URL and is also used by the account overlay. activationManualPageUrl adds the code to the
 * page address as a query. Private helpers draw the panels, the focusable buttons and the tone
 * colour of the status pill.
 */
package com.miberix.miberix

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// The official website the activation texts name, where a code is entered by hand.
private const val ACTIVATION_MANUAL_PAGE = "https://tvportal.example"
/**
 * How long the success screen stays up, 2.6 seconds, before onCelebrationFinished is called.
 */
private const val ACTIVATION_CELEBRATION_MILLIS = 2600L

/**
 * The manual activation page, with the link code filled in when there is one.
 */
internal fun activationManualPageUrl(linkCode: String?): String {
    // A null, empty or all-whitespace code gives the bare page. Otherwise the trimmed code is
    // URI-encoded so spaces or symbols cannot break the query; for example, " AB 12 " becomes
    // ?code=AB%2012.
    val code = linkCode?.trim().orEmpty()
    return if (code.isEmpty()) ACTIVATION_MANUAL_PAGE else "$ACTIVATION_MANUAL_PAGE?code=${Uri.encode(code)}"
}

/**
 * The activation screen: the link code and its QR, the status in its tone, a refresh and the
 * activation page, the licence footer. When the server reports a fresh activation it shows the
 * success celebration, then calls onCelebrationFinished once.
 */
@Composable
internal fun ActivationScreen(
    activationState: ActivationUiState,
    onRefresh: () -> Unit,
    onOpenActivationPage: () -> Unit,
    onCelebrationFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The language is read here and passed to every text lookup, so the screen's texts change as
    // soon as the controller's language changes.
    val language = LocalDomLanguageController.current.language
    // Returns before any remember call below, so while the celebration shows, the QR, help flag
    // and focus requester are dropped. If the screen comes back, they are created again and the
    // initial focus request runs again.
    if (activationState.showCelebration) {
        ActivationCelebration(onCelebrationFinished = onCelebrationFinished, modifier = modifier)
        return
    }
    // Null leaves the white QR box empty.
    val qrBitmap = rememberActivationQrBitmap(activationState.qrUrl)
    val refreshFocusRequester = remember { FocusRequester() }
    var showHelp by remember { mutableStateOf(false) }
    // Runs once per entry into composition and puts focus on Reload. runCatching absorbs the
    // failure if the requester is not yet attached to the button.
    LaunchedEffect(Unit) { runCatching { refreshFocusRequester.requestFocus() } }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0B0720), Color(0xFF05030F))))
            .padding(horizontal = 48.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            DfPlayerProLogo(
                contentDescription = domText(language, DomTextKey.LOGO_DESCRIPTION),
                modifier = Modifier.size(width = 96.dp, height = 56.dp),
            )
            Spacer(Modifier.width(16.dp))
            Text(
                text = domText(language, DomTextKey.ACTIVATION_TITLE),
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Spacer(Modifier.height(18.dp))
        // weight(1f) gives this row all the height left between the header and the footer. The
        // panels fill that height so both cards line up.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both panels have weight 1f, so they share the row's width equally on either side of
            // the centred OR label.
            ActivationPanel(modifier = Modifier.weight(1f)) {
                Text(
                    text = domText(language, DomTextKey.SCAN_QR_CODE),
                    color = premiumDialogLightViolet,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    modifier = Modifier
                        .size(140.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (qrBitmap != null) {
                        Image(
                            bitmap = qrBitmap,
                            contentDescription = domText(language, DomTextKey.QR_ACTIVATE_TITLE),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = domText(language, DomTextKey.SCAN_QR_DESCRIPTION),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                text = domText(language, DomTextKey.OR_LABEL),
                modifier = Modifier.padding(horizontal = 24.dp),
                color = premiumDialogViolet,
                fontSize = 18.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            ActivationPanel(modifier = Modifier.weight(1f)) {
                Text(
                    text = domText(language, DomTextKey.ENTER_ACTIVATION_CODE),
                    color = premiumDialogLightViolet,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = domCommonText(language, DomCommonTextKey.DEVICE_CODE),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Shows an em dash until the state has a link code.
                Text(
                    text = activationState.linkCode ?: "—",
                    color = Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 5.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = domText(language, DomTextKey.ENTER_ACTIVATION_CODE_DESCRIPTION),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(14.dp))
                // Continue only calls onOpenActivationPage; which address opens is decided by the
                // caller.
                ActivationButton(
                    text = domText(language, DomTextKey.CONTINUE_ACTION),
                    onClick = onOpenActivationPage,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        // One tone colour is used three ways: a 16 % alpha fill, the pill border and the text. The
        // 50 % corner shape rounds the ends into a pill.
        Text(
            text = domActivationUiText(activationState.statusLabel),
            modifier = Modifier
                .background(activationToneColor(activationState.statusTone).copy(alpha = 0.16f), RoundedCornerShape(50))
                .border(1.dp, activationToneColor(activationState.statusTone), RoundedCornerShape(50))
                .padding(horizontal = 18.dp, vertical = 6.dp),
            color = activationToneColor(activationState.statusTone),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // The message line and its spacer are only composed when the state carries a message.
        activationState.message?.let { message ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = domActivationUiText(message),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Reload is the button that receives the initial focus from the effect above.
            ActivationButton(
                text = domText(language, DomTextKey.RELOAD_ACTION),
                onClick = onRefresh,
                modifier = Modifier.focusRequester(refreshFocusRequester),
            )
            ActivationButton(text = domText(language, DomTextKey.HELP_ACTION), onClick = { showHelp = true })
        }
        // The help dialog is shown while the flag is set, and its dismiss clears the flag.
        if (showHelp) HelpDialog(onDismiss = { showHelp = false })
        Spacer(Modifier.height(14.dp))
        // The footer text comes from the activation policy's label for the current entitlement and
        // is passed through the activation text lookup.
        Text(
            text = domActivationUiText(ActivationPolicy.footerLabel(activationState.entitlement)),
            color = premiumDialogLightViolet,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = domText(language, DomTextKey.ACTIVATION_DISCLAIMER),
            color = Color.White.copy(alpha = 0.45f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * rememberUpdatedState lets the one-shot timer call the latest callback even if the parent
 * recomposes with a new lambda during the 2.6 s. If the screen leaves composition before the delay
 * ends, the effect is cancelled and the callback never runs.
 */
@Composable
private fun ActivationCelebration(onCelebrationFinished: () -> Unit, modifier: Modifier) {
    val language = LocalDomLanguageController.current.language
    val finish by rememberUpdatedState(onCelebrationFinished)
    LaunchedEffect(Unit) {
        delay(ACTIVATION_CELEBRATION_MILLIS)
        finish()
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(Color(0xFF143D2A), Color(0xFF05030F)))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "✓", color = premiumDialogFocusBorder, fontSize = 72.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(12.dp))
        Text(
            text = domCommonText(language, DomCommonTextKey.DEVICE_ACTIVATED),
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = domCommonText(language, DomCommonTextKey.ACCOUNT_SYNCED),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 16.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = domCommonText(language, DomCommonTextKey.PROFILE_LOADING),
            color = premiumDialogLightViolet,
            fontSize = 14.sp,
        )
    }
}

/**
 * Used for both cards of the middle row. The caller's modifier comes first, so the weight it
 * passes sizes the panel before the fill, background and border apply.
 */
@Composable
private fun ActivationPanel(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(premiumDialogCard.copy(alpha = 0.85f), RoundedCornerShape(18.dp))
            .border(1.dp, premiumDialogLightViolet.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

/**
 * The caller's modifier comes first, so a focusRequester passed in, as Reload's is, attaches to
 * the focus target that clickable adds. The button is violet with a focus border while focused and
 * a card colour otherwise.
 */
@Composable
private fun ActivationButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) premiumDialogViolet else premiumDialogCard, RoundedCornerShape(10.dp))
            .border(1.dp, if (focused) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 28.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** The link's QR, drawn once per link with the app mark in its centre; null without a link. */
@Composable
internal fun rememberActivationQrBitmap(qrUrl: String?): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on the URL, so the QR is drawn again only when the URL changes, and the logo resource
    // is decoded again each time. A null or blank URL gives null without drawing anything. Any
    // exception from decoding or generation is turned into null by runCatching.
    return remember(qrUrl) {
        qrUrl?.takeIf { it.isNotBlank() }?.let { url ->
            runCatching {
                QrCodeGenerator.generate(url, BitmapFactory.decodeResource(context.resources, R.drawable.df_qr_logo), 512)
                    .asImageBitmap()
            }.getOrNull()
        }
    }
}

/**
 * The when covers all four tones without an else, so adding a tone to the enum forces a colour to
 * be chosen here.
 */
private fun activationToneColor(tone: ActivationTone): Color = when (tone) {
    ActivationTone.INFO -> Color(0xFF00E5FF)
    ActivationTone.SUCCESS -> Color(0xFF55E57A)
    ActivationTone.WARNING -> Color(0xFFFFB74D)
    ActivationTone.ERROR -> Color(0xFFFF6B6B)
}
