/*
 * Builds the focus-change callback for one cast item. On focus it records the actor in shared
 * state, ends a pending restore aimed at this index, and scrolls the item into view when needed.
 * On blur it clears the state only if the state still holds this actor.
 */
package com.miberix.miberix

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CastFocusChangeHandler(
    isActorFocusRestorePending: Boolean,
    index: Int,
    actorFocusRestoreTargetIndex: Int,
    onActorFocusRestoreFinished: (Boolean) -> Unit,
    castListState: LazyListState,
    castFocusScope: CoroutineScope,
    focusedActor: MutableState<CastMember?>,
): (CastMember, Boolean) -> Unit = { focusedItem, focused ->
    if (focused) {
        setFocusedActor(focusedActor, focusedItem)
        if (isActorFocusRestorePending && index == actorFocusRestoreTargetIndex) {
            onActorFocusRestoreFinished(true)
        }
        // The item counts as fully visible only when both of its edges lie inside the viewport; an
        // item missing from visibleItemsInfo counts as hidden and is scrolled to.
        val visibleItem = castListState.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }
        val fullyVisible = visibleItem?.let { itemInfo ->
            itemInfo.offset >= castListState.layoutInfo.viewportStartOffset &&
                itemInfo.offset + itemInfo.size <= castListState.layoutInfo.viewportEndOffset
        } ?: false
        if (!fullyVisible) castFocusScope.launch { runCatching { castListState.animateScrollToItem(index) } }
    } else if (focusedItem == focusedActorValue(focusedActor)) {
        setFocusedActor(focusedActor, null)
    }
}

private fun setFocusedActor(state: MutableState<CastMember?>, actor: CastMember?) {
    state.value = actor
}

private fun focusedActorValue(state: MutableState<CastMember?>): CastMember? = state.value
