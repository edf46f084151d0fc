/*
 * Shows a modal dialog for choosing how one playlist's live channels are ordered: by provider
 * order, by name ascending, or by name descending. The dialog starts on the stored choice, moves
 * D-pad focus to it, and keeps focus inside its own rows and buttons through explicit focus links.
 * Save starts a coroutine that passes the selection and the saving and failure flags to
 * saveLiveChannelSort. Those flags drive the button label and an error line. When there is no
 * playlist, the dialog shows only a message and a Close button. Two private composables draw the
 * option rows and the buttons, and each tracks its own focus for highlighting.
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
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.launch

/**
 * Dialog for choosing and saving how live channels are sorted.
 */
@Composable
fun LiveChannelSortDialog(
    playlist: Playlist?,
    onDismiss: () -> Unit,
) {
    // The application context is used to load the stored sort and is passed to the save call. It
    // is also a key for the remembered selection.
    val context = LocalContext.current.applicationContext
    val language = LocalDomLanguageController.current.language
    // Null when there is no playlist. Several remembered states and the focus effect are keyed on
    // this value, so showing the dialog for another playlist resets them.
    val playlistKey = playlist?.let { domCacheKey(it) }
    val dialogShape = rememberPremiumDialogShape()
    // The initial value is computed once per context and playlist key. It falls back to PROVIDER
    // when there is no playlist or nothing is stored, so the selection is never null.
    val selectedSort = remember(context, playlistKey) {
        mutableStateOf(
            playlist?.let {
                DomLiveChannelSortStorage.load(context, it) ?: DomLiveChannelSort.PROVIDER
            } ?: DomLiveChannelSort.PROVIDER,
        )
    }
    // The saving and failure flags are keyed on the playlist only, so switching playlists clears a
    // pending "please wait" label or error text.
    val isSaving = remember(playlistKey) { mutableStateOf(false) }
    val saveFailed = remember(playlistKey) { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // There is one requester per focusable element. The focusProperties blocks below link them
    // into a fixed D-pad route.
    val cancelFocusRequester = remember { FocusRequester() }
    val providerFocusRequester = remember { FocusRequester() }
    val nameAscFocusRequester = remember { FocusRequester() }
    val nameDescFocusRequester = remember { FocusRequester() }
    val saveFocusRequester = remember { FocusRequester() }

    // Short delay so the dialog content is attached before focus moves to the current choice.
    LaunchedEffect(playlistKey, selectedSort.value) {
        // The effect restarts on every selection change, so after each pick focus is placed again
        // on the row that matches the new value once this delay ends.
        delay(100)
        // requestFocus throws when its requester is not attached to a composed node, which can
        // happen while the dialog is still appearing. That exception is swallowed here, and focus
        // is simply not moved.
        runCatching {
            when {
                // With no playlist, the option rows are not composed, so the only target is the
                // Close button that uses cancelFocusRequester. Any sort value other than PROVIDER
                // or NAME_ASC focuses the descending row.
                playlist == null -> cancelFocusRequester.requestFocus()
                selectedSort.value == DomLiveChannelSort.PROVIDER -> providerFocusRequester.requestFocus()
                selectedSort.value == DomLiveChannelSort.NAME_ASC -> nameAscFocusRequester.requestFocus()
                else -> nameDescFocusRequester.requestFocus()
            }
        }
    }

    // Back press dismisses the dialog but a tap outside does not. Turning off the platform default
    // width lets the fixed 360 dp width below take effect.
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
                .width(360.dp)
                .wrapContentHeight()
                .premiumDialogSurface(dialogShape)
                .padding(horizontal = 16.dp, vertical = 15.dp),
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = domText(language, DomTextKey.SORT_LIVE_CHANNELS_DIALOG_TITLE),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 2.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                PremiumDialogTitleDivider()
                Spacer(Modifier.height(12.dp))

                // The help text changes with the playlist state: an explanation when options are
                // shown, a notice when there is nothing to sort.
                val helpText = if (playlist == null) {
                    domText(language, DomTextKey.SORT_LIVE_CHANNELS_NO_PLAYLIST)
                } else {
                    domText(language, DomTextKey.SORT_LIVE_CHANNELS_HELP)
                }
                Text(
                    text = helpText,
                    color = white.copy(alpha = 0.75f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp,
                )

                // The option rows exist only for a real playlist. This is why the focus effect
                // sends focus to the Close button when the playlist is null.
                if (playlist != null) {
                    Spacer(Modifier.height(12.dp))
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        LiveChannelSortItem(
                            mode = DomLiveChannelSort.PROVIDER,
                            label = domText(language, DomTextKey.SORT_LIVE_CHANNELS_PROVIDER_ORDER),
                            selectedMode = selectedSort.value,
                            modifier = Modifier
                                .focusRequester(providerFocusRequester)
                                .focusProperties {
                                    // FocusRequester.Cancel blocks a move in that direction. Up
                                    // from the first row goes nowhere instead of leaving the
                                    // dialog, and left and right are blocked on every row.
                                    up = FocusRequester.Cancel
                                    down = nameAscFocusRequester
                                    left = FocusRequester.Cancel
                                    right = FocusRequester.Cancel
                                },
                            onSelected = {
                                selectedSort.value = it
                                saveFailed.value = false
                            },
                        )
                        LiveChannelSortItem(
                            mode = DomLiveChannelSort.NAME_ASC,
                            label = domText(language, DomTextKey.SORT_LIVE_CHANNELS_NAME_ASC),
                            selectedMode = selectedSort.value,
                            modifier = Modifier
                                .focusRequester(nameAscFocusRequester)
                                .focusProperties {
                                    up = providerFocusRequester
                                    down = nameDescFocusRequester
                                    left = FocusRequester.Cancel
                                    right = FocusRequester.Cancel
                                },
                            onSelected = {
                                selectedSort.value = it
                                saveFailed.value = false
                            },
                        )
                        LiveChannelSortItem(
                            mode = DomLiveChannelSort.NAME_DESC,
                            label = domText(language, DomTextKey.SORT_LIVE_CHANNELS_NAME_DESC),
                            selectedMode = selectedSort.value,
                            modifier = Modifier
                                .focusRequester(nameDescFocusRequester)
                                .focusProperties {
                                    up = nameAscFocusRequester
                                    // Down from the last row goes to Save, not Cancel. Both
                                    // buttons send up back to this row.
                                    down = saveFocusRequester
                                    left = FocusRequester.Cancel
                                    right = FocusRequester.Cancel
                                },
                            onSelected = {
                                selectedSort.value = it
                                saveFailed.value = false
                            },
                        )
                    }
                }

                // The error line stays visible until a new option is picked or another save is
                // started, because both paths reset saveFailed.
                if (saveFailed.value) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = domText(language, DomTextKey.SORT_LIVE_CHANNELS_SAVE_FAILED),
                        color = Color(0xFFFF6B6B),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(12.dp))

                // The no-playlist variant has a single full-width Close button. Every direction is
                // cancelled, so it stays the only focus target.
                if (playlist == null) {
                    LiveChannelSortButton(
                        text = domText(language, DomTextKey.CLOSE),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(cancelFocusRequester)
                            .focusProperties {
                                up = FocusRequester.Cancel
                                down = FocusRequester.Cancel
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            },
                        isPrimary = true,
                        onClick = onDismiss,
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        LiveChannelSortButton(
                            text = domText(language, DomTextKey.CANCEL),
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(cancelFocusRequester)
                                .focusProperties {
                                    // Cancel and Save link to each other through left and right
                                    // only. Down is cancelled on both, so the button row is the
                                    // bottom of the focus route.
                                    up = nameDescFocusRequester
                                    down = FocusRequester.Cancel
                                    left = FocusRequester.Cancel
                                    right = saveFocusRequester
                                },
                            isPrimary = false,
                            onClick = onDismiss,
                        )
                        // The label reads "please wait" while isSaving is true, so the user sees
                        // that a second press will be ignored.
                        LiveChannelSortButton(
                            text = domText(
                                language,
                                if (isSaving.value) DomTextKey.PLEASE_WAIT else DomTextKey.SAVE_ACTION,
                            ),
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(saveFocusRequester)
                                .focusProperties {
                                    up = nameDescFocusRequester
                                    down = FocusRequester.Cancel
                                    left = cancelFocusRequester
                                    right = FocusRequester.Cancel
                                },
                            isPrimary = true,
                            onClick = {
                                if (!isSaving.value) {
                                    // The flag is set before the coroutine starts, so a repeated
                                    // click during the same save fails the isSaving guard.
                                    // Clearing saveFailed hides an error from an earlier attempt.
                                    isSaving.value = true
                                    saveFailed.value = false
                                    // This scope comes from rememberCoroutineScope, so the save
                                    // coroutine is cancelled if the dialog leaves composition.
                                    coroutineScope.launch {
                                        // The MutableState holders themselves are passed, not
                                        // their current values, so the callee works with the same
                                        // state this dialog reads.
                                        saveLiveChannelSort(
                                            onDismiss = onDismiss,
                                            context = context,
                                            playlist = playlist,
                                            selectedMode = selectedSort,
                                            isSaving = isSaving,
                                            saveFailed = saveFailed,
                                        )
                                    }
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one radio-style option row. The row counts as selected when its mode equals selectedMode,
 * and a click reports the row's own mode through onSelected. The caller owns the selection; this
 * row owns only its focus flag.
 */
@Composable
private fun LiveChannelSortItem(
    mode: DomLiveChannelSort,
    label: String,
    selectedMode: DomLiveChannelSort,
    modifier: Modifier = Modifier,
    onSelected: (DomLiveChannelSort) -> Unit,
) {
    // This flag is local to the row and is written by onFocusChanged. It drives the scale,
    // background, border and label color.
    val isFocused = remember { mutableStateOf(false) }
    val isSelected = selectedMode == mode

    // Modifiers apply outside in. The caller's focusRequester and focusProperties come first, and
    // onFocusChanged sits above clickable so it sees the focus of the clickable's target. Clipping
    // before clickable keeps the ripple rounded. The padding after clickable makes the whole
    // padded area respond to clicks.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .scale(if (isFocused.value) 1.02f else 1f)
            .onFocusChanged { isFocused.value = it.isFocused }
            .background(
                if (isFocused.value) premiumDialogViolet.copy(alpha = 0.1f) else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .border(
                if (isFocused.value) 1.dp else 0.dp,
                if (isFocused.value) premiumSettingsDialogFocus else Color.Transparent,
                RoundedCornerShape(10.dp),
            )
            .clip(RoundedCornerShape(10.dp))
            .clickable { onSelected(mode) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A filled glyph marks the selected row and a hollow one marks the others. This is the
            // only selection cue that does not depend on color.
            Text(
                text = if (isSelected) "●" else "○",
                modifier = Modifier.padding(end = 12.dp),
                color = if (isSelected) premiumDialogViolet else white.copy(alpha = 0.3f),
                fontSize = 16.sp,
            )
            Text(
                text = label,
                color = when {
                    // Focus color wins over selection color. For example, a focused selected row
                    // uses the focus color but is still bold, because fontWeight depends only on
                    // isSelected.
                    isFocused.value -> premiumSettingsDialogFocus
                    isSelected -> premiumDialogViolet
                    else -> white.copy(alpha = 0.8f)
                },
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}

/**
 * Draws a 44 dp dialog button that scales while pressed or focused. isPrimary changes only the
 * unfocused border alpha.
 */
@Composable
private fun LiveChannelSortButton(
    text: String,
    modifier: Modifier = Modifier,
    isPrimary: Boolean,
    onClick: () -> Unit,
) {
    val isFocused = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // The same interaction source is given to clickable below, so the pressed state reflects real
    // touches and key presses on this button.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Press takes precedence over focus. Pressing a focused button animates toward 0.95, and on
    // release it animates back to 1.05 while focus remains.
    val scale = animateFloatAsState(
        targetValue = when {
            isPressed -> 0.95f
            isFocused.value -> 1.05f
            else -> 1f
        },
        label = "liveChannelSortButtonScale",
    ).value

    // The background is the same for primary and non-primary buttons. Focus changes the fill to
    // translucent violet and the border from 1 dp to 2 dp.
    Box(
        modifier = modifier
            .height(44.dp)
            .scale(scale)
            .onFocusChanged { isFocused.value = it.isFocused }
            .background(
                if (isFocused.value) premiumDialogViolet.copy(alpha = 0.2f) else Color(0xFF151B33),
                RoundedCornerShape(10.dp),
            )
            .border(
                if (isFocused.value) 2.dp else 1.dp,
                if (isFocused.value) {
                    // When unfocused, a primary button gets a border at 0.55 alpha and a secondary
                    // one at 0.3. This is the only visual difference between the two kinds.
                    premiumSettingsDialogFocus
                } else if (isPrimary) {
                    premiumDialogViolet.copy(alpha = 0.55f)
                } else {
                    premiumDialogViolet.copy(alpha = 0.3f)
                },
                RoundedCornerShape(10.dp),
            )
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = white,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
        )
    }
}
