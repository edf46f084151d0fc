/*
 * Builds the focus rules for one cast item. Up goes to the watch requester and Down is cancelled.
 * Left from item 0 goes to the back requester, and Right past the last item is cancelled.
 */
package com.miberix.miberix

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/**
 * Focus is refused while a watch restore is pending; during an actor restore only the target index
 * may take focus.
 */
internal fun ActorNavigationFocusProperties(
    isWatchFocusRestorePending: Boolean,
    isActorFocusRestorePending: Boolean,
    index: Int,
    actorFocusRestoreTargetIndex: Int,
    resolvedWatchFocusRequester: FocusRequester,
    resolvedBackFocusRequester: FocusRequester,
    cast: List<CastMember>,
): (FocusProperties) -> Unit = { focusProperties ->
    focusProperties.canFocus = !isWatchFocusRestorePending &&
        (!isActorFocusRestorePending || index == actorFocusRestoreTargetIndex)
    focusProperties.up = resolvedWatchFocusRequester
    focusProperties.down = FocusRequester.Cancel
    if (index == 0) focusProperties.left = resolvedBackFocusRequester
    if (index == cast.lastIndex) focusProperties.right = FocusRequester.Cancel
}
