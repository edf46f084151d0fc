/*
 * Shows a modal dialog for choosing between 24-hour and 12-hour time display. It loads the current
 * choice from DomTimeFormatStorage when it opens and writes it back only when the validate button
 * is pressed. The pending choice lives in local Compose state: picking an option updates it and
 * moves focus to validate, and a failed save keeps the dialog open with an error line. Four
 * FocusRequesters wire an explicit D-pad graph (24h down to 12h, 12h down to validate, cancel and
 * validate side by side), and every other direction is cancelled. TimeFormatItem and ActionButton
 * draw the focus and press feedback for the rows and buttons.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.miberix.miberix.ui.theme.white
import kotlinx.coroutines.delay

@Composable
fun TimeFormatDialog(
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Storage is always called with the application context, which also keys the remembered
    // selection below.
    val appContext = context.applicationContext
    val language = LocalDomLanguageController.current.language
    val shape = rememberPremiumDialogShape()
    // Keyed on appContext, so the value is reloaded from storage only if that context changes;
    // other recompositions keep the unsaved choice the user has picked.
    var selectedFormat by remember(appContext) {
        mutableStateOf(DomTimeFormatStorage.load(appContext))
    }
    // Set only by a failed save and cleared whenever either option is picked, so a stale error
    // disappears once the user changes the choice.
    var showSaveError by remember { mutableStateOf(false) }

    val itemRequester24 = remember { FocusRequester() }
    val itemRequester12 = remember { FocusRequester() }
    val validateRequester = remember { FocusRequester() }
    val cancelRequester = remember { FocusRequester() }

    // Runs once on first composition. The 100 ms delay lets the dialog content attach before focus
    // is requested, and runCatching swallows the exception requestFocus throws if its requester is
    // still not attached. Focus lands on the row matching the loaded format, for example on the
    // 12-hour row when H12 was stored.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching {
            when (selectedFormat) {
                DomTimeFormat.H24 -> itemRequester24.requestFocus()
                DomTimeFormat.H12 -> itemRequester12.requestFocus()
            }
        }
    }

    // Back dismisses through onDismiss, while taps outside are ignored so the dialog stays open.
    // Turning off the platform default width lets the fixed 320 dp box below set the size.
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
                .width(320.dp)
                .wrapContentHeight()
                .premiumDialogSurface(shape)
                .padding(horizontal = 16.dp, vertical = 15.dp)
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = domText(language, DomTextKey.TIME_FORMAT_DIALOG_TITLE),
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
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Picking a row never saves; it only changes selectedFormat, and focus jumps
                    // to validate so one more press commits the choice.
                    TimeFormatItem(
                        format = DomTimeFormat.H24,
                        label = domText(language, DomTextKey.TIME_FORMAT_24_HOURS),
                        selectedFormat = selectedFormat,
                        modifier = Modifier
                            .focusRequester(itemRequester24)
                            .focusProperties {
                                // Up and sideways are cancelled on the top row, so focus cannot
                                // escape the dialog from here.
                                up = FocusRequester.Cancel
                                down = itemRequester12
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            },
                        onSelected = {
                            selectedFormat = DomTimeFormat.H24
                            showSaveError = false
                            runCatching { validateRequester.requestFocus() }
                        },
                    )

                    TimeFormatItem(
                        format = DomTimeFormat.H12,
                        label = domText(language, DomTextKey.TIME_FORMAT_12_HOURS),
                        selectedFormat = selectedFormat,
                        modifier = Modifier
                            .focusRequester(itemRequester12)
                            .focusProperties {
                                up = itemRequester24
                                // Down goes straight to validate rather than cancel, the same
                                // target onSelected sends focus to.
                                down = validateRequester
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            },
                        onSelected = {
                            selectedFormat = DomTimeFormat.H12
                            showSaveError = false
                            runCatching { validateRequester.requestFocus() }
                        },
                    )
                }

                Spacer(Modifier.height(18.dp))

                // The error text and its extra spacer are composed only after
                // DomTimeFormatStorage.save has returned false.
                if (showSaveError) {
                    Text(
                        text = domText(language, DomTextKey.TIME_FORMAT_SAVE_FAILED),
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(16.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only calls onDismiss, so whatever row was picked is dropped and the
                    // stored format stays as loaded.
                    ActionButton(
                        text = domText(language, DomTextKey.CANCEL),
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(cancelRequester)
                            .focusProperties {
                                // Up from either button returns to the 12-hour row, the row just
                                // above them.
                                up = itemRequester12
                                down = FocusRequester.Cancel
                                left = FocusRequester.Cancel
                                right = validateRequester
                            },
                        isPrimary = false,
                        onClick = onDismiss,
                    )
                    ActionButton(
                        text = domText(language, DomTextKey.VALIDATE),
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(validateRequester)
                            .focusProperties {
                                up = itemRequester12
                                down = FocusRequester.Cancel
                                left = cancelRequester
                                right = FocusRequester.Cancel
                            },
                        isPrimary = true,
                        onClick = {
                            if (DomTimeFormatStorage.save(appContext, selectedFormat)) {
                                onDismiss()
                            } else {
                                showSaveError = true
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one radio-style row. Its mark and label weight come from comparing selectedFormat with its
 * own format, while its focus highlight comes from local state set by onFocusChanged. A click
 * reports the row's own format to onSelected. The callers ignore that argument and set the format
 * themselves.
 */
@Composable
private fun TimeFormatItem(
    format: DomTimeFormat,
    label: String,
    selectedFormat: DomTimeFormat,
    modifier: Modifier = Modifier,
    onSelected: (DomTimeFormat) -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val isSelected = selectedFormat == format

    // The caller's modifier comes first, so its focusRequester and focusProperties precede the
    // focus target that clickable adds. onFocusChanged also sits before clickable, so it observes
    // that same target's focus.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .scale(if (isFocused) 1.02f else 1f)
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
            .clickable { onSelected(format) }
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A filled circle marks the selected row and a hollow one, dimmed to 30 percent white,
            // marks the other.
            Text(
                text = if (isSelected) "●" else "○",
                modifier = Modifier.padding(end = 12.dp),
                color = if (isSelected) premiumDialogViolet else white.copy(alpha = 0.30f),
                fontSize = 16.sp
            )
            // Focus colour wins over selection colour, but bold weight follows selection alone, so
            // a focused selected row is bold in the focus colour.
            Text(
                text = label,
                color = when {
                    isFocused -> premiumSettingsDialogFocus
                    isSelected -> premiumDialogViolet
                    else -> white.copy(alpha = 0.80f)
                },
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

/**
 * Draws a 44 dp tall button whose size and colours react to focus and press. A remembered
 * interaction source is handed to clickable so collectIsPressedAsState can read the same press
 * events.
 */
@Composable
private fun ActionButton(
    text: String,
    modifier: Modifier = Modifier,
    isPrimary: Boolean,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // Press takes priority over focus: a focused button being pressed shrinks to 0.95 rather than
    // growing to 1.05. Changes are animated instead of jumping.
    val btnScale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.95f
            isFocused -> 1.05f
            else -> 1f
        },
        label = "btnScale"
    )

    // Focus switches the background to a 24 percent violet tint and thickens the border from 1 dp
    // to 2 dp in the focus colour. Unfocused buttons keep the card background and a 42 percent
    // light violet outline.
    Box(
        modifier = modifier
            .height(44.dp)
            .scale(btnScale)
            .onFocusChanged { isFocused = it.isFocused }
            .background(
                color = if (isFocused) premiumDialogViolet.copy(alpha = 0.24f) else premiumDialogCard,
                shape = RoundedCornerShape(10.dp)
            )
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = if (isFocused) premiumSettingsDialogFocus else premiumDialogLightViolet.copy(alpha = 0.42f),
                shape = RoundedCornerShape(10.dp)
            )
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = white,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
    }
}
