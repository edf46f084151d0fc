/*
 * Shows the live TV picture-format choices as a dialog, with a bullet on the stored choice and a
 * Cancel row below them. When it opens, it moves focus to the stored row so that remote or
 * keyboard navigation starts there. Focus drives how every row looks: it gets a violet tint and
 * outline, and its label switches to the focus colour. The error text sits between the choices and
 * Cancel. It appears only while the caller passes a message, so the dialog can stay open after a
 * save fails.
 */
package com.miberix.miberix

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
import androidx.compose.ui.focus.FocusRequester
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

/**
 * Picture format of live TV: one row per DomLiveTvFormat entry, in entry order, so a row's index is
 * the index the caller stores. Choosing a row hands its index to onSelect, which saves it; the
 * caller closes the dialog or passes back an error message.
 */
@Composable
fun AspectRatioDialog(
    selectedIndex: Int,
    errorMessage: String?,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val language = LocalDomLanguageController.current.language
    val shape = rememberPremiumDialogShape()
    val formats = DomLiveTvFormat.entries
    // One requester per format, built once, so focusRequesters[i] always belongs to the row at
    // index i.
    val focusRequesters = remember { formats.map { FocusRequester() } }
    val cancelRequester = remember { FocusRequester() }

    // Focus starts on the stored format once the dialog window is attached.
    LaunchedEffect(Unit) {
        // requestFocus throws if the target node is not yet attached, so focus waits briefly, and
        // runCatching swallows a failure instead of crashing the dialog.
        delay(100)
        // An out-of-range index, such as -1 or 3 with three formats, falls back to the first row.
        runCatching { (focusRequesters.getOrNull(selectedIndex) ?: focusRequesters.first()).requestFocus() }
    }

    // Back closes the dialog through onDismiss, but a tap outside does not. Platform width is
    // turned off so the 340 dp box below sets the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .width(340.dp)
                .wrapContentHeight()
                .premiumDialogSurface(shape)
                .padding(horizontal = 16.dp, vertical = 15.dp)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = domText(language, DomTextKey.LIVE_TV_FORMAT_DIALOG_TITLE),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(14.dp))

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only the index is compared, so a selectedIndex that matches no entry leaves
                    // every bullet empty.
                    formats.forEachIndexed { index, format ->
                        AspectRatioItem(
                            label = domText(language, format.labelKey()),
                            isSelected = index == selectedIndex,
                            modifier = Modifier.focusRequester(focusRequesters[index]),
                            onClick = { onSelect(index) }
                        )
                    }
                }

                // The 14 dp gap comes with the message, so no empty space is left when there is no
                // error.
                if (errorMessage != null) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = errorMessage,
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(16.dp))
                // Cancel reuses the row style but passes null for isSelected, which hides the
                // bullet and keeps the label out of the selected styling.
                AspectRatioItem(
                    label = domText(language, DomTextKey.CANCEL),
                    isSelected = null,
                    modifier = Modifier.focusRequester(cancelRequester),
                    onClick = onDismiss
                )
            }
        }
    }
}

/**
 * The when has no else branch, so a new DomLiveTvFormat entry does not compile until it has a
 * label key here.
 */
private fun DomLiveTvFormat.labelKey(): DomTextKey = when (this) {
    DomLiveTvFormat.FIT -> DomTextKey.LIVE_TV_FORMAT_FIT
    DomLiveTvFormat.FILL -> DomTextKey.LIVE_TV_FORMAT_FILL
    DomLiveTvFormat.ZOOM -> DomTextKey.LIVE_TV_FORMAT_ZOOM
}

@Composable
private fun AspectRatioItem(
    label: String,
    // Null for the Cancel row, which has no bullet.
    isSelected: Boolean?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Each row tracks its own focus, and the background, border and label colours below are all
    // read from it.
    var isFocused by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                color = if (isFocused) premiumDialogViolet.copy(alpha = 0.10f) else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .border(
                width = if (isFocused) 1.dp else 0.dp,
                color = if (isFocused) premiumSettingsDialogFocus else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // true draws a filled violet bullet and false a dim hollow one. null draws nothing, so
            // the label starts at the left edge.
            if (isSelected != null) {
                Text(
                    text = if (isSelected) "●" else "○",
                    modifier = Modifier.padding(end = 12.dp),
                    color = if (isSelected) premiumDialogViolet else white.copy(alpha = 0.30f),
                    fontSize = 16.sp
                )
            }
            Text(
                text = label,
                color = when {
                    isFocused -> premiumSettingsDialogFocus
                    isSelected == true -> premiumDialogViolet
                    else -> white.copy(alpha = 0.80f)
                },
                fontSize = 16.sp,
                fontWeight = if (isSelected == true) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
