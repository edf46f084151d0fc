/*
 * Draws a fixed 520 dp modal card for a DomSectionPreparationUiState and gives the Close button
 * initial focus one frame after composition. A dismiss request from the dialog and a tap on Close
 * both call onDismiss.
 */
package com.miberix.miberix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * What the shell says about a section it is opening (DomSectionPreparationUiState): its title and
 * status, the items counted so far, and a close button. An expired account shows here why its
 * section stays closed. A failed preparation offers onRetry too, when the shell gives one.
 */
@Composable
internal fun SectionPreparationDialog(
    uiState: DomSectionPreparationUiState,
    onDismiss: () -> Unit,
    onRetry: (() -> Unit)? = null
) {
    val language = LocalDomLanguageController.current.language
    val closeFocus = remember { FocusRequester() }
    // usePlatformDefaultWidth = false lets the Box's fixed 520 dp width apply instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .width(520.dp)
                .premiumDialogSurface(rememberPremiumDialogShape())
                .padding(horizontal = 30.dp, vertical = 26.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The title turns red in the error state, while the status and count lines stay
                // white at lower alpha.
                Text(
                    uiState.title,
                    color = if (uiState.isError) Color(0xFFFF5A5F) else Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(uiState.statusLabel, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp, textAlign = TextAlign.Center)
                // A zero or negative count hides both the count line and its spacer.
                if (uiState.itemCount > 0) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text("${uiState.itemCount} ${uiState.itemLabel}", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                }
                Spacer(modifier = Modifier.height(22.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    if (uiState.isError && onRetry != null) {
                        PlaylistActionButton(text = domText(language, DomTextKey.RETRY), onClick = onRetry)
                    }
                    // Close holds closeFocus, so it is the button focused on open even when Retry
                    // is shown before it.
                    PlaylistActionButton(
                        text = domText(language, DomTextKey.CLOSE),
                        modifier = Modifier.focusRequester(closeFocus),
                        onClick = onDismiss
                    )
                }
            }
        }
    }
    LaunchedEffect(Unit) {
        // Waiting one frame lets the dialog content be composed and laid out, so the
        // FocusRequester is attached before requestFocus runs.
        withFrameNanos { }
        // runCatching keeps a failed focus request, for example from a requester that is still not
        // attached, from throwing out of the effect.
        runCatching { closeFocus.requestFocus() }
    }
}
