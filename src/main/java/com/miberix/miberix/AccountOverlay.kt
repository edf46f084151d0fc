/*
 * Shows the account dialog, filling its rows from the activation state and, when a playlist is
 * connected, from an expiry date fetched off the main thread. The playlist expiry lives in state
 * keyed on the playlist. It starts as a placeholder label and is replaced once the effect has
 * resolved an Xtream source and read its account info. Focus goes to Close when the dialog opens.
 * The QR box opens ZoomQrCode, and closing the zoom sends focus back to the QR box. AccountLine
 * draws each label and value pair in the left card.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.miberix.miberix.ui.theme.white
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The account overlay: the licence status and expiry from the activation entitlement, the playlist
 * account's expiry read from its server, and the link QR with its TV code. Selecting the QR shows
 * it large (ZoomQrCode).
 */
@Composable
internal fun AccountOverlay(
    activationState: ActivationUiState,
    connectedPlaylist: Playlist?,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val entitlement = activationState.entitlement
    // Null when there is no QR URL or the QR cannot be drawn; the QR box then stays empty and
    // cannot be clicked.
    val qrBitmap = rememberActivationQrBitmap(activationState.qrUrl)
    var showZoomQr by remember { mutableStateOf(false) }
    // "Chargement..." until the server answers, "Non disponible" when it gives no date.
    var playlistExpiration by remember(connectedPlaylist) {
        mutableStateOf(if (connectedPlaylist == null) "Aucune" else "Chargement...")
    }
    val qrFocusRequester = remember { FocusRequester() }
    val closeFocusRequester = remember { FocusRequester() }

    // Restarts whenever the playlist changes, which cancels a fetch still running for the previous
    // playlist, so its late answer cannot overwrite the new label.
    LaunchedEffect(connectedPlaylist) {
        // With no playlist the label keeps the value set when the state was created.
        val playlist = connectedPlaylist ?: return@LaunchedEffect
        // Only an Xtream account (given or embedded in an M3U link) has an expiry to ask for.
        val source = forXtreamApiRequest(playlist)
        if (!source.type.equals("xtream", true)) {
            playlistExpiration = "Non disponible"
            return@LaunchedEffect
        }
        // The account request runs on the IO dispatcher, so the dialog's recompositions never wait
        // on the network; a null answer falls through to the unavailable label.
        val accountInfo = withContext(Dispatchers.IO, AccountInfoLoader(source))
        // exp_date is a count of seconds held as text; when it is missing, non-numeric or zero, it
        // becomes 0 and the row shows the unavailable label.
        val expSeconds = accountInfo?.user_info?.exp_date?.toLongOrNull() ?: 0L
        playlistExpiration = if (expSeconds > 0L) {
            // Date takes milliseconds, so seconds are multiplied by 1000 in Long arithmetic; for
            // example, 1_000_000 seconds gives 1_000_000_000 ms.
            playlistExpirationDateLabel(formatDomDateTime(context, Date(expSeconds * 1000L)))
        } else {
            "Non disponible"
        }
    }
    // Runs once when the overlay enters composition. runCatching absorbs the exception
    // requestFocus throws if the Close box's requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { closeFocusRequester.requestFocus() } }
    // Back and a dismiss request from the dialog both lead to the same onDismiss.
    BackHandler(onBack = onDismiss)

    // Clicks outside the dialog do not close it, and turning off the platform default width lets
    // the fixed 560 dp width below apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .width(560.dp)
                .premiumDialogSurface(rememberPremiumDialogShape())
                .padding(start = 18.dp, top = 20.dp, end = 18.dp, bottom = 16.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = domText(DomTextKey.MY_ACCOUNT),
                    color = white,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                )
                Spacer(Modifier.height(10.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Takes the width left over by the 170 dp QR column and the 14 dp gap: 560
                    // minus 36 dp of padding is 524, so the card gets 524 − 170 − 14 = 340 dp.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .background(premiumDialogCard, RoundedCornerShape(14.dp))
                            .border(1.dp, Color(0xFF4D485D).copy(alpha = 0.78f), RoundedCornerShape(14.dp))
                            .padding(12.dp)
                    ) {
                        // Shows two dashes when the activation state has no link code yet.
                        AccountLine(domCommonText(DomCommonTextKey.DEVICE_CODE), activationState.linkCode ?: "--")
                        AccountLine(
                            domText(DomTextKey.LICENSE_STATUS),
                            domAccountLicenseLabel(activationLicenseStatusLabel(entitlement))
                        )
                        AccountLine(
                            domText(DomTextKey.EXPIRATION_DATE),
                            domDeferredUiText(activationExpirationLabel(entitlement))
                        )
                        AccountLine(
                            domText(DomTextKey.PLAYLIST_EXPIRATION),
                            domDeferredUiText(playlistExpiration)
                        )
                    }
                    Column(
                        modifier = Modifier.width(170.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Local to this column and only drives the focus border, which is 3 dp
                        // while the QR box is focused and 0 dp otherwise.
                        var qrFocused by remember { mutableStateOf(false) }
                        Box(
                            modifier = Modifier
                                .size(150.dp)
                                .focusRequester(qrFocusRequester)
                                .onFocusChanged { qrFocused = it.isFocused }
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .border(if (qrFocused) 3.dp else 0.dp, if (qrFocused) premiumDialogFocusBorder else Color.Transparent, RoundedCornerShape(12.dp))
                                .clickable(enabled = qrBitmap != null) { showZoomQr = true }
                                .padding(8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (qrBitmap != null) {
                                // 134 dp is the 150 dp box minus 8 dp of padding on each side.
                                Image(
                                    bitmap = qrBitmap,
                                    contentDescription = domText(DomTextKey.SCAN_MANAGE_LISTS),
                                    modifier = Modifier.size(134.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = domText(DomTextKey.SCAN_MANAGE_LISTS),
                            color = white.copy(alpha = 0.78f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = domHelpText(DomHelpTextKey.QR_OR_TV_CODE),
                            color = premiumDialogLightViolet,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The Close box is the overlay's first focus target, and its colours and border
                // width follow this flag.
                var closeFocused by remember { mutableStateOf(false) }
                Box(
                    modifier = Modifier
                        .width(150.dp)
                        .height(42.dp)
                        .focusRequester(closeFocusRequester)
                        .onFocusChanged { closeFocused = it.isFocused }
                        .background(if (closeFocused) premiumDialogViolet.copy(alpha = 0.24f) else premiumDialogCard, RoundedCornerShape(17.dp))
                        .border(
                            if (closeFocused) 1.5.dp else 1.dp,
                            if (closeFocused) premiumDialogFocusBorder else premiumDialogLightViolet.copy(alpha = 0.62f),
                            RoundedCornerShape(17.dp)
                        )
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(domText(DomTextKey.CLOSE), color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
            }
        }
    }

    // The bitmap is checked again here so ZoomQrCode always receives a non-null image. Its dismiss
    // clears the flag and puts focus back on the QR box, so a remote user returns to where the
    // zoom began.
    if (showZoomQr && qrBitmap != null) {
        ZoomQrCode(
            qrBitmap = qrBitmap,
            title = domText(DomTextKey.SCAN_MANAGE_LISTS),
            code = activationState.linkCode,
            onDismiss = {
                showZoomQr = false
                runCatching { qrFocusRequester.requestFocus() }
            },
        )
    }
}

/**
 * Each value takes one line and is cut with an ellipsis, so a long label or date never wraps and
 * changes the card's height.
 */
@Composable
private fun AccountLine(label: String, value: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 7.dp)) {
        Text(text = label, color = white.copy(alpha = 0.58f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(text = value, color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
