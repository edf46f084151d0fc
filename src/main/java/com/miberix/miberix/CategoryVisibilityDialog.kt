/*
 * Shows a dialog where the user marks each category of a connected playlist as visible or hidden
 * in menus, then saves the hidden set through a suspend callback. CategoryVisibilityDialog cleans
 * the incoming categories, keeps the working set of hidden ids as local state, and shows either a
 * status message or the editable list, chosen from the playlist, loading and failure flags. The
 * show-all row, category rows and buttons only draw focus, press and status styling and report
 * clicks back. Every selection change happens in the dialog's own lambdas. Explicit focus links
 * join show-all, the rows and the Cancel and Validate buttons for D-pad navigation, and a save
 * disables the controls until onSave returns.
 */
package com.miberix.miberix

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Edits the set of hidden category ids. onSave receives the normalized set and returns whether it
 * was stored: true closes the dialog through onDismiss, and false keeps it open with an error
 * line. Cancel, back and the dialog's dismiss request all call onDismiss without saving. Back and
 * the dismiss request do nothing while isSaving is true.
 */
@Composable
fun CategoryVisibilityDialog(
    title: String,
    categories: List<XtreamCategory>,
    initialHiddenCategoryIds: Set<String>,
    hasConnectedPlaylist: Boolean,
    isLoading: Boolean,
    loadFailed: Boolean,
    onSave: suspend (Set<String>) -> Boolean,
    onDismiss: () -> Unit
) {
    val controller = LocalDomLanguageController.current
    val language = controller.language
    val visibleColor = Color(0xFF55E57A)
    val hiddenColor = Color(0xFFFFB547)
    val dangerColor = Color(0xFFFF5A52)
    val shape = rememberPremiumDialogShape()
    val scope = rememberCoroutineScope()

    // Keyed on categories, so the cleanup reruns only when a new list arrives. Ids are trimmed and
    // entries with blank ids are dropped. A blank name falls back to the id, and duplicate ids
    // keep their first occurrence. For example, ids " 7 ", "7" and "" give one item with id "7"
    // and the first entry's name.
    val dialogCategories = remember(categories) {
        categories
            .asSequence()
            .mapNotNull { category ->
                val categoryId = category.category_id.trim()
                if (categoryId.isBlank()) {
                    null
                } else {
                    val categoryName = category.category_name.trim().ifBlank { categoryId }
                    CategoryVisibilityDialogItem(
                        categoryId = categoryId,
                        categoryName = categoryName
                    )
                }
            }
            .distinctBy { item -> item.categoryId }
            .toList()
    }

    // This is the working selection, keyed on initialHiddenCategoryIds, so passing a different set
    // discards unsaved toggles and restarts from the new one. The two flags below use the same key
    // and reset along with it.
    var selectedHiddenCategoryIds by remember(initialHiddenCategoryIds) {
        mutableStateOf(normalizeHiddenCategoryIds(initialHiddenCategoryIds))
    }

    var saveFailed by remember(initialHiddenCategoryIds) { mutableStateOf(false) }
    var isSaving by remember(initialHiddenCategoryIds) { mutableStateOf(false) }

    // True exactly when the when below reaches its list branch. It also decides whether Validate
    // exists and which control receives the first focus.
    val canUseList = hasConnectedPlaylist && !isLoading && !loadFailed && dialogCategories.isNotEmpty()

    val showAllFocusRequester = remember { FocusRequester() }
    val cancelFocusRequester = remember { FocusRequester() }
    val validateFocusRequester = remember { FocusRequester() }
    // One requester per category, rebuilt when the id list changes so each index stays in step
    // with dialogCategories and with the itemsIndexed index that reads it.
    val categoryFocusRequesters = remember(dialogCategories.map { it.categoryId }) {
        List(dialogCategories.size) { FocusRequester() }
    }
    // These are null when there are no categories. In that case show-all keeps its default down
    // move.
    val firstCategoryFocusRequester = categoryFocusRequesters.firstOrNull()
    val lastCategoryFocusRequester = categoryFocusRequesters.lastOrNull()

    // Closing is blocked while a save is in progress.
    BackHandler {
        if (!isSaving) {
            onDismiss()
        }
    }

    // Set only once focus has actually landed, so the effect below stops retrying. It is not keyed
    // and survives list reloads.
    var initialFocusRequested by remember { mutableStateOf(false) }
    // Index of the last focused category row. Cancel and Validate use it as their up target, so
    // moving up from the buttons returns to the row the user left. It starts at 0, the first row.
    var selectedCategoryIndex by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // Reruns when the flags or the category ids change. It returns early while loading, because
    // the final layout and its focus targets are not composed yet.
    LaunchedEffect(isLoading, loadFailed, hasConnectedPlaylist, dialogCategories.map { it.categoryId }) {
        if (initialFocusRequested || isLoading) {
            return@LaunchedEffect
        }
        // Waits one frame so the show-all row or Cancel button is laid out, with its requester
        // attached, before requestFocus runs.
        withFrameNanos { }

        // requestFocus throws if its requester is not attached yet. runCatching turns that into
        // false, so the flag stays unset and the next key change tries again.
        val focusRequested = runCatching {
            // Show-all gets the focus when the list is usable. Otherwise Cancel gets it, because
            // Cancel is composed in every state.
            if (canUseList) {
                showAllFocusRequester.requestFocus()
            } else {
                cancelFocusRequester.requestFocus()
            }
        }.getOrDefault(false)

        if (focusRequested) {
            initialFocusRequested = true
        }
    }

    // Taps outside never dismiss. usePlatformDefaultWidth = false lets the fixed 500dp width below
    // take effect.
    Dialog(
        onDismissRequest = {
            if (!isSaving) {
                onDismiss()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Box(
            modifier = Modifier
                .width(500.dp)
                .premiumDialogSurface(shape = shape)
                .padding(horizontal = 16.dp, vertical = 15.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A blank title falls back to the localized default. Uppercasing uses the
                // language's locale, so casing follows the chosen language.
                Text(
                    text = title.trim().ifBlank {
                        domText(language, DomTextKey.CATEGORY_VISIBILITY_DIALOG_TITLE)
                    }.uppercase(language.locale),
                    color = premiumDialogViolet,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.5.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                PremiumDialogTitleDivider()
                Spacer(modifier = Modifier.height(10.dp))

                Text(
                    text = domText(language, DomTextKey.CATEGORY_VISIBILITY_MENU_ONLY_DESCRIPTION),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 19.sp
                )

                Spacer(modifier = Modifier.height(10.dp))

                // Branches are tested in order: a missing playlist outranks loading, and loading
                // outranks failure. The empty-list message appears only after data loaded without
                // error. Only the else branch composes the show-all and row requesters.
                when {
                    !hasConnectedPlaylist -> {
                        CategoryVisibilityMessage(
                            text = domText(language, DomTextKey.CATEGORY_VISIBILITY_NO_PLAYLIST)
                        )
                    }

                    isLoading -> {
                        CategoryVisibilityMessage(
                            text = domText(language, DomTextKey.CATEGORY_VISIBILITY_LOADING)
                        )
                    }

                    loadFailed -> {
                        CategoryVisibilityMessage(
                            text = domText(
                                language,
                                DomTextKey.LOADING_IMPOSSIBLE_TITLE
                            )
                        )
                    }

                    dialogCategories.isEmpty() -> {
                        CategoryVisibilityMessage(
                            text = domText(language, DomTextKey.CATEGORY_VISIBILITY_NO_CATEGORIES)
                        )
                    }

                    else -> {
                        // Clears every hidden id locally; Validate must still be pressed to store
                        // it. Up is cancelled, so focus cannot leave the top of the dialog from
                        // here.
                        CategoryVisibilityShowAllRow(
                            text = domText(language, DomTextKey.CATEGORY_VISIBILITY_SHOW_ALL),
                            focusRequester = showAllFocusRequester,
                            upFocusRequester = FocusRequester.Cancel,
                            downFocusRequester = firstCategoryFocusRequester,
                            rightFocusRequester = validateFocusRequester,
                            enabled = !isSaving,
                            onClick = {
                                selectedHiddenCategoryIds = emptySet()
                                saveFailed = false
                            }
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        // Capped at 210dp, so long lists scroll inside the dialog and the buttons
                        // stay on screen.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 210.dp),
                            state = listState,
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Items are keyed by category id, so per-row state such as focus
                            // follows its category if the order changes.
                            itemsIndexed(
                                dialogCategories,
                                key = { _, item -> item.categoryId }
                            ) { index, category ->
                                val isHidden = selectedHiddenCategoryIds.contains(category.categoryId)

                                CategoryVisibilityRow(
                                    categoryName = category.categoryName,
                                    statusText = domText(
                                        language,
                                        if (isHidden) {
                                            DomTextKey.CATEGORY_VISIBILITY_HIDDEN
                                        } else {
                                            DomTextKey.CATEGORY_VISIBILITY_VISIBLE
                                        }
                                    ),
                                    isHidden = isHidden,
                                    visibleColor = visibleColor,
                                    hiddenColor = hiddenColor,
                                    focusRequester = categoryFocusRequesters[index],
                                    upFocusRequester = if (index == 0) {
                                        showAllFocusRequester
                                    } else {
                                        null
                                    },
                                    downFocusRequester = if (index == dialogCategories.lastIndex) {
                                        cancelFocusRequester
                                    } else {
                                        null
                                    },
                                    rightFocusRequester = validateFocusRequester,
                                    enabled = !isSaving,
                                    onFocused = { selectedCategoryIndex = index },
                                    onClick = {
                                        selectedHiddenCategoryIds = if (isHidden) {
                                            selectedHiddenCategoryIds - category.categoryId
                                        } else {
                                            selectedHiddenCategoryIds + category.categoryId
                                        }
                                        saveFailed = false
                                    }
                                )
                            }
                        }
                    }
                }

                if (saveFailed) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = domText(language, DomTextKey.CATEGORY_VISIBILITY_SAVE_FAILED),
                        color = dangerColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Up from either button returns to the last focused row. If that index is out
                    // of range after the list shrank, it falls back to the last row. For example,
                    // with focus left on row 8 and a reload to 5 rows, getOrNull(8) is null, so up
                    // goes to row 4.
                    val cancelUpFocus = if (canUseList) {
                        categoryFocusRequesters.getOrNull(selectedCategoryIndex)
                            ?: lastCategoryFocusRequester
                    } else {
                        null
                    }

                    CategoryVisibilityButton(
                        text = domText(language, DomTextKey.CANCEL),
                        modifier = Modifier.weight(1f),
                        focusRequester = cancelFocusRequester,
                        upFocusRequester = cancelUpFocus,
                        leftFocusRequester = null,
                        rightFocusRequester = if (canUseList) validateFocusRequester else null,
                        enabled = !isSaving,
                        isPrimary = false,
                        onClick = onDismiss
                    )

                    // Validate appears only with the editable list. In the message states, Cancel
                    // is the only button.
                    if (canUseList) {
                        CategoryVisibilityButton(
                            text = domText(
                                language,
                                if (isSaving) DomTextKey.PLEASE_WAIT else DomTextKey.VALIDATE
                            ),
                            modifier = Modifier.weight(1f),
                            focusRequester = validateFocusRequester,
                            upFocusRequester = cancelUpFocus,
                            leftFocusRequester = cancelFocusRequester,
                            rightFocusRequester = null,
                            enabled = !isSaving,
                            isPrimary = true,
                            onClick = {
                                if (isSaving) {
                                    return@CategoryVisibilityButton
                                }

                                val requestedHiddenIds = normalizeHiddenCategoryIds(selectedHiddenCategoryIds)
                                isSaving = true
                                saveFailed = false
                                scope.launch {
                                    // isSaving is cleared before the outcome is handled, so after
                                    // a failure the controls are enabled again alongside the error
                                    // line.
                                    val saved = onSave(requestedHiddenIds)
                                    isSaving = false
                                    if (saved) {
                                        onDismiss()
                                    } else {
                                        saveFailed = true
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fixed 88dp panel used for every non-list state, so the dialog keeps a similar size as it
 * switches between messages.
 */
@Composable
private fun CategoryVisibilityMessage(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp)
            .background(Color.White.copy(alpha = 0.04f), RoundedCornerShape(12.dp))
            .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Full-width action row above the list. The scale animates to 0.98 while pressed, 1.015 while
 * focused and 1 otherwise, with pressed taking priority. Left is always cancelled, and right falls
 * back to cancel when no target is given.
 */
@Composable
private fun CategoryVisibilityShowAllRow(
    text: String,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    enabled: Boolean,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.98f
            isFocused -> 1.015f
            else -> 1f
        },
        label = "categoryVisibilityShowAllScale"
    )
    val borderColor = when {
        isFocused -> premiumSettingsDialogFocus
        else -> Color.White.copy(alpha = 0.14f)
    }
    val backgroundColor = when {
        isFocused -> premiumDialogViolet.copy(alpha = 0.16f)
        else -> Color.White.copy(alpha = 0.05f)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .scale(scale)
            .focusRequester(focusRequester)
            .focusProperties {
                up = upFocusRequester
                left = FocusRequester.Cancel
                right = rightFocusRequester ?: FocusRequester.Cancel
                // When there is no first row, down is left to default navigation.
                if (downFocusRequester != null) {
                    down = downFocusRequester
                }
            }
            .onFocusChanged { isFocused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isFocused) premiumSettingsDialogFocus else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp
        )
    }
}

/**
 * One category line: a status dot, the name and a status label, with the dot and label coloured by
 * hiddenColor or visibleColor. onFocused fires only when focus is gained, never when it is lost.
 * The dialog uses it to remember the row for the buttons' up target.
 */
@Composable
internal fun CategoryVisibilityRow(
    categoryName: String,
    statusText: String,
    isHidden: Boolean,
    visibleColor: Color,
    hiddenColor: Color,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    enabled: Boolean,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.985f
            isFocused -> 1.01f
            else -> 1f
        },
        label = "categoryVisibilityRowScale"
    )
    val statusColor = if (isHidden) hiddenColor else visibleColor
    val borderColor = when {
        isFocused -> premiumSettingsDialogFocus
        else -> Color.White.copy(alpha = 0.13f)
    }
    val backgroundColor = when {
        isFocused -> premiumDialogViolet.copy(alpha = 0.14f)
        else -> Color.White.copy(alpha = 0.045f)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .scale(scale)
            .focusRequester(focusRequester)
            .focusProperties {
                // Horizontal moves can only reach the given right target and are cancelled
                // otherwise. Up and down are overridden only when a target is passed.
                left = FocusRequester.Cancel
                right = rightFocusRequester ?: FocusRequester.Cancel
                if (upFocusRequester != null) {
                    up = upFocusRequester
                }
                if (downFocusRequester != null) {
                    down = downFocusRequester
                }
            }
            .onFocusChanged {
                isFocused = it.isFocused
                if (it.isFocused) {
                    onFocused()
                }
            }
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick
            )
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(10.dp)
                .background(statusColor, CircleShape)
        )

        Spacer(modifier = Modifier.width(12.dp))

        // basicMarquee scrolls names too long for the space, and maxLines keeps each name on a
        // single line.
        Text(
            text = categoryName,
            modifier = Modifier
                .weight(1f)
                .basicMarquee(),
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Spacer(modifier = Modifier.width(12.dp))

        Text(
            text = statusText,
            color = statusColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Bottom button whose background and text colour depend on focus and isPrimary, tested in order:
 * focused primary, focused, primary, then plain. Down is always cancelled so focus cannot leave
 * the bottom. Left and right are cancelled unless a target is given.
 */
@Composable
private fun CategoryVisibilityButton(
    text: String,
    modifier: Modifier,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    leftFocusRequester: FocusRequester?,
    rightFocusRequester: FocusRequester?,
    enabled: Boolean,
    isPrimary: Boolean,
    onClick: () -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.97f
            isFocused -> 1.035f
            else -> 1f
        },
        label = "categoryVisibilityButtonScale"
    )

    val buttonBorder = when {
        isFocused -> premiumSettingsDialogFocus
        else -> Color.White.copy(alpha = 0.16f)
    }

    val buttonBackground = when {
        isFocused && isPrimary -> premiumDialogViolet.copy(alpha = 0.30f)
        isFocused -> Color.White.copy(alpha = 0.14f)
        isPrimary -> premiumDialogViolet.copy(alpha = 0.14f)
        else -> Color.White.copy(alpha = 0.06f)
    }

    val textColor = when {
        isFocused -> premiumSettingsDialogFocus
        isPrimary -> premiumDialogViolet
        else -> Color.White
    }

    Box(
        modifier = modifier
            .height(44.dp)
            .scale(scale)
            .focusRequester(focusRequester)
            .focusProperties {
                if (upFocusRequester != null) {
                    up = upFocusRequester
                }
                if (leftFocusRequester != null) {
                    left = leftFocusRequester
                } else {
                    left = FocusRequester.Cancel
                }
                if (rightFocusRequester != null) {
                    right = rightFocusRequester
                } else {
                    right = FocusRequester.Cancel
                }
                down = FocusRequester.Cancel
            }
            .onFocusChanged { isFocused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(buttonBackground)
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = buttonBorder,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
            textAlign = TextAlign.Center
        )
    }
}
